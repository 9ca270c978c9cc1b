// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance;
// submitApproveBillWithShowMessage submits the store's bills of the ids (billstatus B, as the workflow stand-in reads it) and
// marks their reports' processes submitted (status underway).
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
        OperationResult result = new OperationResult();
        List<Object> ids = new java.util.ArrayList<>();
        for (Object id : toSubmitBills) {
            kd.bos.dataentity.entity.DynamicObject bill = kd.bos.runner.Store.byId(formId, id);
            if (bill != null) {
                bill.set("billstatus", "B");
                kd.bos.runner.Store.save(bill);
                for (kd.bos.dataentity.entity.DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    kd.bos.dataentity.entity.DynamicObject process = row.getDynamicObject("reportprocess");
                    process = process == null ? null : kd.bos.runner.Store.byId("eb_reportprocess", process.getPkValue());
                    if (process != null) {
                        process.set("status", kd.epm.eb.common.enums.BgTaskStateEnum.UNDERWAY.getNumber());
                        kd.bos.runner.Store.save(process);
                    }
                }
                ids.add(id);
            }
        }
        result.setSuccessPkIds(ids);
        result.setSuccess(!ids.isEmpty());
        return result;
    }

    public OperationResult submitApproveBillWithShowMessage(IFormView view, String appid, String formId, Long modelId, HashSet hashSet, OperateOption op) {
        return submitApproveBillWithShowMessage(view, appid, formId, modelId, (Set) hashSet, op);
    }

    public void autoAddBailOrg(Set approveIds, Long modelId) {
    }

    public List<ExamineCheckReport> batCheckExamine(List list, Object object) {
        return null;
    }
}
