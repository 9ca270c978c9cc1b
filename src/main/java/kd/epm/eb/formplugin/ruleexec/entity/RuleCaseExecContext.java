package kd.epm.eb.formplugin.ruleexec.entity;

import java.io.Serializable;

/**
 * A rule case handed to the execution service together with the task log its run writes to.
 */
public class RuleCaseExecContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * For this context to serialize, RuleCase must be Serializable as well.
     */
    private RuleCase ruleCase;

    private Long logId;

    /**
     * There are no setters, so only the two-argument constructor gives the fields values.
     */
    public RuleCaseExecContext() {
    }

    public RuleCaseExecContext(RuleCase ruleCase, Long logId) {
        this.ruleCase = ruleCase;
        this.logId = logId;
    }

    public RuleCase getRuleCase() {
        return ruleCase;
    }

    public Long getLogId() {
        return logId;
    }
}
