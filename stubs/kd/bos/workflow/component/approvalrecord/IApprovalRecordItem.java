// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {

    default Long getUserId() {
        return null;
    }

    default String getActivityName() {
        return null;
    }

    default String getActivityId() {
        return null;
    }

    default Long getFormatTime() {
        return null;
    }

    default String getTime() {
        return null;
    }

    default Object getMessage() {
        return null;
    }

    default String getDecisionType() {
        return null;
    }

    default String getAssignee() {
        return null;
    }

    default Object getResult() {
        return null;
    }
}
