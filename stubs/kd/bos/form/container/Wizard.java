// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.StepsOption;

public class Wizard extends kd.bos.form.control.Control {

    public List<StepsOption> getStepsOptions() {
        return null;
    }

    public void setWizardStepsOptions(List stepsOptions) {
    }

    public void setWizardCurrentStep(Map currentStepMap) {
    }
}
