// Stand-in, not the real class: the rule engine's case service (DispatchServiceHelper "RuleExecCaseService"), plain:
// submitRuleCase records the run of each case at once, without calculating anything: a detail log row
// (eb_rulecaselogdetaill) per rule of the case in its order, then the case's task log (eb_ruleexeccaselog) finished.
package kd.epm.eb.business.bizrule;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCaseExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;

public class RuleExecCaseService {

    public void submitRuleCase(List<RuleCaseExecContext> ruleCaseExecContexts) {
        for (RuleCaseExecContext context : ruleCaseExecContexts) {
            int execseq = 0;
            for (RuleRow row : context.getRuleCase().getRowList()) {
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("eb_rulecaselogdetaill");
                detail.set("mainlog", context.getLogId());
                detail.set("bizrule", row.getRuleDto().getNumber());
                detail.set("execseq", ++execseq);
                detail.set("status", ReportRuleExecStatusEnum.EXEC_END.getCode());
                SaveServiceHelper.save(new DynamicObject[]{detail});
            }
            DynamicObject log = BusinessDataServiceHelper.loadSingle(context.getLogId(), "eb_ruleexeccaselog");
            if (log != null) {
                log.set("status", ReportRuleExecStatusEnum.EXEC_END.getCode());
                log.set("progress", "100%");
                SaveServiceHelper.save(new DynamicObject[]{log});
            }
        }
    }
}
