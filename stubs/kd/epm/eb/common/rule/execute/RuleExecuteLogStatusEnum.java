// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.rule.execute;

public enum RuleExecuteLogStatusEnum {
    EXECUTING, FAIL;

    public Object getCode() {
        return null;
    }
}
