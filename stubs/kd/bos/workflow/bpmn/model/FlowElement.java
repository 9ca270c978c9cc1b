// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.bpmn.model;

public class FlowElement {

    public FlowElementsContainer getParentContainer() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public String getId() {
        return null;
    }
}
