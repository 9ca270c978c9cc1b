// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.api;

public class BizProcessStatus {

    public String getCurrentNodeName() {
        return null;
    }

    public String getParticipantName() {
        return null;
    }

    public Object getProcessStatus() {
        return null;
    }
}
