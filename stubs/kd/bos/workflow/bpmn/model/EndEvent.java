// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.bpmn.model;

import java.util.List;

public class EndEvent extends FlowElement {

    public List<SequenceFlow> getIncomingFlows() {
        return null;
    }
}
