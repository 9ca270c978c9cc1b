// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class Process extends FlowElementsContainer {

    public List<Variable> getVariables() {
        return null;
    }
}
