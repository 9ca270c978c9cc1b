// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine.impl.persistence.entity.task.component;

public class ApprovalRecordItem {

    public String getUserNameFormat() {
        return null;
    }

    public String getGroupDecisionType() {
        return null;
    }
}
