package kd.epm.eb.formplugin.ruleexec.enums;

/**
 * How a rule-case execution log was started: scheduled job, run from the case list, or from a report.
 */
public enum TaskLogTypeEnum {
    /**
     * These codes are saved in the log's tasktype field, so they must stay unchanged.
     */
    corn_job_exec("1"), job_exec("2"), report_exec("3");

    private final String code;

    TaskLogTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
