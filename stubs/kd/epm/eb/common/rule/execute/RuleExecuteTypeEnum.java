// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.execute;

public enum RuleExecuteTypeEnum {
    PERIOD_DISTRIBUTION, REPEAT_CALC, EXCEL_CLIENT;

    public Object getType() {
        return null;
    }
}
