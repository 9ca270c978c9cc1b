package kd.epm.eb.formplugin.ruleexec.enums;

public class TaskLogTypeEnum {

    public static Object corn_job_exec;

    public static Object job_exec;

    public static Object report_exec;
}
