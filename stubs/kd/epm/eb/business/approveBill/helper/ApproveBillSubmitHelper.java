// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.approveBill.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;

public class ApproveBillSubmitHelper {

    public static ApproveBillSubmitHelper getInstance() {
        return new ApproveBillSubmitHelper();
    }

    public OperationResult submitApproveBillWithShowMessage(IFormView view, String appid, String formId, Long modelId, Set toSubmitBills, OperateOption op) {
        return null;
    }

    public OperationResult submitApproveBillWithShowMessage(IFormView view, String appid, String formId, Long modelId, HashSet hashSet, OperateOption op) {
        return null;
    }

    public void autoAddBailOrg(Set approveIds, Long modelId) {
    }

    public List<ExamineCheckReport> batCheckExamine(List list, Object object) {
        return null;
    }
}
