package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;

public class JobRuleExecConsumer {

    public JobRuleExecConsumer() {
    }

    public JobRuleExecConsumer(RuleExecCommand ruleExecCommand) {
    }
}
