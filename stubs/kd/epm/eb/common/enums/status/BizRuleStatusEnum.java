// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums.status;

public enum BizRuleStatusEnum {
    ACCOUNT_RULE_FORMULA;

    public Object index;
}
