// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.status;

public enum BizRuleStatusEnum {
    ACCOUNT_RULE_FORMULA("1");

    /** The code a rule's "generate" field holds when the rule was generated so. */
    public Object index;

    BizRuleStatusEnum(Object index) {
        this.index = index;
    }
}
