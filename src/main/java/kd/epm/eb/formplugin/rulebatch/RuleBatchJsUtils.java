package kd.epm.eb.formplugin.rulebatch;

import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

/**
 * Rule rows for the rule batch page, made as the rule page makes them, in the plan's model and
 * business model.
 */
public class RuleBatchJsUtils {

    /** An empty rule row whose main dimension is the given one (the template of a new plan). */
    public static RuleManageRowPojo getEmptyRuleManageRowPojo(RuleBatchPlanPojo ruleBatchPlanPojo, String dimensionNumberString) {
        // A plan without a business model is passed on with 0 as its business model id, not null.
        Long businessModelIdLong = ruleBatchPlanPojo.getBusinessModelIdLong();
        return RuleJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo.getModelIdLong(),
                businessModelIdLong == null ? 0L : businessModelIdLong, dimensionNumberString);
    }
}
