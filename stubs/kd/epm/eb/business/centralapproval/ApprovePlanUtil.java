// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance; exist
// looks for another central scheme (eb_centralscheme) of the model with the value in the field; updateStatus enables or
// disables the schemes of the ids; deleteSchemes deletes the schemes of the ids (their rows are part of each record).
package kd.epm.eb.business.centralapproval;

import java.util.List;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproverTypeEnum;
import kd.epm.eb.common.centralapproval.CentralScheme;

public class ApprovePlanUtil {

    public static ApprovePlanUtil getInstance() {
        return new ApprovePlanUtil();
    }

    public java.util.Set<Long> getApprovers(ApproverTypeEnum key, List value, ApproveBill approveBill) {
        return null;
    }

    public boolean exist(Long modelId, String field, String number, Long id) {
        for (kd.bos.dataentity.entity.DynamicObject scheme : kd.bos.runner.Store.find("eb_centralscheme", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0)) {
            if (scheme.getLong("id") != (id == null ? 0L : id) && number != null && number.equals(scheme.getString(field))) {
                return true;
            }
        }
        return false;
    }

    public void deleteSchemes(List ids) {
        kd.bos.runner.Store.delete("eb_centralscheme", ids);
    }

    public void updateStatus(boolean enable, List ids) {
        for (kd.bos.dataentity.entity.DynamicObject scheme : kd.bos.runner.Store.find("eb_centralscheme", new kd.bos.orm.query.QFilter("id", "in", ids), null, 0)) {
            scheme.set("status", enable);
            kd.bos.runner.Store.save(scheme);
        }
    }

    public List<CentralScheme> getCentralSchemesById(List centralPlans, boolean flag) {
        return null;
    }
}
