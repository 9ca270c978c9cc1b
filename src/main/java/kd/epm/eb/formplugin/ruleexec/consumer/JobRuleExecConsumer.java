package kd.epm.eb.formplugin.ruleexec.consumer;

import kd.epm.eb.formplugin.ruleexec.command.RuleExecCommand;

/**
 * Runs one rule case (a prepared RuleExecCommand) on a pool thread; the command writes its own
 * task log, including failures.
 */
public class JobRuleExecConsumer implements Runnable {

    private final RuleExecCommand ruleExecCommand;

    public JobRuleExecConsumer(RuleExecCommand ruleExecCommand) {
        this.ruleExecCommand = ruleExecCommand;
    }

    @Override
    public void run() {
        // Nothing here catches what doExecute throws; it escapes to the pool thread.
        ruleExecCommand.doExecute();
    }
}
