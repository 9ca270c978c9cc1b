// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {

    default String getGroupDecisionType() {
        return null;
    }

    default List<IApprovalRecordItem> getChildren() {
        return null;
    }

    default String getGroup() {
        return null;
    }

    default Object getActivityName() {
        return null;
    }
}
