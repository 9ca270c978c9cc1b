package kd.epm.eb.formplugin.ruleexec.entity;

public class RuleCaseExecContext {

    public RuleCaseExecContext() {
    }

    public RuleCaseExecContext(RuleCase ruleCase, Long logId) {
    }
}
