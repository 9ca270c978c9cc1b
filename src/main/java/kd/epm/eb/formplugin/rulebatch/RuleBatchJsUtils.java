package kd.epm.eb.formplugin.rulebatch;

import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;

public class RuleBatchJsUtils {

    public static RuleManageRowPojo getEmptyRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo, Object dimensionNumberString) {
        return null;
    }
}
