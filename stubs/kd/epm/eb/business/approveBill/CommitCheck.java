// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.approveBill;

import java.util.Map;
import kd.bos.entity.operate.result.OperationResult;
import kd.epm.eb.common.approveBill.Entity;
import kd.epm.eb.common.enums.ProcessTypeEnum;

public class CommitCheck {

    public CommitCheck() {
    }

    public boolean checkCurrentSchemeOrTaskEntityReportCanOperation(Long modelId, Object schemeId, Object taskListId, ProcessTypeEnum processTypeEnum, Long entityViewId, Long periodId, Long dataTypeId, Long versionId, Map orgMap, Object view, Object object, boolean flag) {
        return false;
    }

    public boolean checkCurrentSchemeOrTaskEntityReportCanOperation(Long approveBillId, Object object, boolean flag) {
        return false;
    }

    public boolean checkCurrentSchemeOrTaskEntityReeportCanOperationByTaskOrSchemeAssign(Long schemeAssignId, Object object, boolean flag, long orgId) {
        return false;
    }

    public boolean checkCommitRptTempNotValiad(Entity.ApproveBillSubMitInfo bgmBill, Entity.ApproveBillInfo approveBillInfo, OperationResult result) {
        return false;
    }
}
