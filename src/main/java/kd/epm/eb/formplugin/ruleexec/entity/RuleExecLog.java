/*
 * Gathers the log fields through setters, then create writes them as one eb_ruleexeccaselog
 * record, adding status, executor and creation time itself. There are no getters, so values set
 * here can only be read back from the saved record.
 */
package kd.epm.eb.formplugin.ruleexec.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.ruleexec.enums.TaskLogTypeEnum;

/**
 * A new rule-case execution log (eb_ruleexeccaselog): filled by RuleExecLogService and written by
 * {@link #create()}. A log starts queued; the run then moves it on.
 */
public class RuleExecLog {

    private Long modelId;
    private String caseName;
    private TaskLogTypeEnum taskLogTypeEnum;
    private Long queueId;
    private Integer order;
    private String template;
    private String execEntity;
    private Long reportProcessId;
    private String message;

    public RuleExecLog() {
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public void setTaskLogTypeEnum(TaskLogTypeEnum taskLogTypeEnum) {
        this.taskLogTypeEnum = taskLogTypeEnum;
    }

    public void setQueueId(Long queueId) {
        this.queueId = queueId;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setExecEntity(String execEntity) {
        this.execEntity = execEntity;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** Saves the log and returns its id. */
    public Long create() {
        DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeccaselog");
        doj.set("model", modelId);
        doj.set("case", caseName);
        // A missing type is saved as null; otherwise its code is saved, e.g. job_exec gives "2".
        doj.set("tasktype", taskLogTypeEnum == null ? null : taskLogTypeEnum.getCode());
        doj.set("queueid", queueId);
        // An unset order is saved as 0, not null.
        doj.set("order", order == null ? 0 : order);
        doj.set("template", template);
        doj.set("execentity", execEntity);
        doj.set("reportprocess", reportProcessId);
        doj.set("message", message);
        // The status is always QUEUE here. No setter exists for it, so a log cannot be created in
        // any other state.
        doj.set("status", ReportRuleExecStatusEnum.QUEUE.getCode());
        // Executor and createtime come from the current user and TimeServiceHelper.now() at save
        // time, not from the setters.
        doj.set("executor", UserUtils.getUserId());
        doj.set("createtime", TimeServiceHelper.now());
        // Each call builds a new object, so calling create twice saves two records. The first
        // entry of the save result is the saved object, and its id is returned.
        Object[] saveResult = SaveServiceHelper.save(new DynamicObject[]{doj});
        return ((DynamicObject) saveResult[0]).getLong("id");
    }
}
