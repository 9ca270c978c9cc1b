// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.bizflow.pojo.event;

public class NodeUpdateEvent {

    public NodeUpdateEvent() {
    }

    public void setDeleteTaskFlow(boolean deleteTaskFlow) {
    }
}
