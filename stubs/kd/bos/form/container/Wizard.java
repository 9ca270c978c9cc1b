// Stand-in, not the real class: only what this project calls; keeps its steps (a mutable list) and the current step.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.StepsOption;

public class Wizard extends kd.bos.form.control.Control {

    private List<StepsOption> stepsOptions = new ArrayList<>();
    private Map currentStep;

    public List<StepsOption> getStepsOptions() {
        return stepsOptions;
    }

    public void setWizardStepsOptions(List stepsOptions) {
        this.stepsOptions = stepsOptions == null ? new ArrayList<>() : stepsOptions;
    }

    public void setWizardCurrentStep(Map currentStepMap) {
        this.currentStep = currentStepMap;
    }
}
