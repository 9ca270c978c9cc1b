// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.bpmn.model;

public class SequenceFlow {

    public FlowElement getSourceFlowElement() {
        return null;
    }
}
