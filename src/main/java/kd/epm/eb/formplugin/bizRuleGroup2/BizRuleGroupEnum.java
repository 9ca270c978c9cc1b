package kd.epm.eb.formplugin.bizRuleGroup2;

/**
 * Which tab of the rule group list the tree and list show: rules grouped by dataset or by template.
 */
public enum BizRuleGroupEnum {
    /**
     * Stored in BizRuleGroupListContext as the active grouping; it decides which of the ids there
     * applies.
     */
    DATASET, TEMPLATE;
}
