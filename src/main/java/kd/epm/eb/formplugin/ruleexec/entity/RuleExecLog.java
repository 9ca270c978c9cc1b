package kd.epm.eb.formplugin.ruleexec.entity;

public class RuleExecLog {

    public RuleExecLog() {
    }

    public void setCaseName(String caseNumber) {
    }

    public void setTaskLogTypeEnum(Object corn_job_exec) {
    }

    public Long create() {
        return null;
    }

    public void setQueueId(Long currentQueueId) {
    }

    public void setOrder(Integer order) {
    }

    public void setModelId(Object modelId) {
    }

    public void setTemplate(Object template) {
    }

    public void setExecEntity(Object object) {
    }

    public void setReportProcessId(Object reportProcessId) {
    }

    public void setMessage(String string) {
    }
}
