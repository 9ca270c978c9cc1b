/*
 * Plain, serializable carrier of what one task report row shows: the task, its package,
 * organisation and template, submit and approval details, dimension names, counts, executor and
 * last change. There is no logic in it. Each setter stores its argument as given, and each getter
 * returns the stored field, so values come back exactly as the filler set them. Nothing is
 * checked, trimmed or converted between set and get.
 */
package kd.epm.eb.formplugin.task.dto;

import java.util.Date;

public class TaskReportDto implements java.io.Serializable {


    /**
     * A fixed serial version lets instances written by one build be read by another, provided
     * field changes stay compatible with Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private Long reportProcessId;
    private String taskState;
    /**
     * The submit date is held as a String, unlike the start, end and modify dates. Any formatting
     * is therefore done before it is set, and the getter returns that text unchanged.
     */
    private String submitDate;
    private String submitUserName;
    private String submitEntityName;
    private String approveBillNo;
    private String approveDesc;
    private Long taskId;
    private String taskName;
    private Long taskPackageId;
    private String taskPackageName;
    /**
     * The Date fields keep the object passed in, not a copy. Changing that Date after calling the
     * setter also changes what the getter returns.
     */
    private Date startDate;
    private Date endDate;
    private Long orgId;
    private String orgName;
    private String taskType;
    private String periodName;
    private String dataTypeName;
    private String versionName;
    private Long templateId;
    private String templateName;
    private String templateNumber;
    private String templateType;
    /**
     * The counts are ints, so an unset count reads as 0. The Long ids and the other object fields
     * read as null until they are set.
     */
    private int executableCount;
    private int completedCount;
    private String executorName;
    /**
     * This id is held apart from reportProcessId, and each has its own setter and getter, so
     * setting one never changes the other.
     */
    private Long taskProcessId;
    private Date modifyDate;

    public TaskReportDto() {
    }

    public void setReportProcessId(Long id) {
        this.reportProcessId = id;
    }

    public void setTaskState(String status) {
        this.taskState = status;
    }

    /**
     * The parameter is text, not a Date, to match the submitDate field.
     */
    public void setSubmitDate(String object) {
        this.submitDate = object;
    }

    public void setSubmitUserName(String object) {
        this.submitUserName = object;
    }

    public void setSubmitEntityName(String object) {
        this.submitEntityName = object;
    }

    public void setApproveBillNo(String billno) {
        this.approveBillNo = billno;
    }

    public void setApproveDesc(String object) {
        this.approveDesc = object;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setTaskPackageId(Long taskListId) {
        this.taskPackageId = taskListId;
    }

    public void setTaskPackageName(String taskListName) {
        this.taskPackageName = taskListName;
    }

    public void setStartDate(Date taskBeginTime) {
        this.startDate = taskBeginTime;
    }

    public void setEndDate(Date taskDeadline) {
        this.endDate = taskDeadline;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setTaskType(String catalog) {
        this.taskType = catalog;
    }

    public void setPeriodName(String year) {
        this.periodName = year;
    }

    public void setDataTypeName(String dataType) {
        this.dataTypeName = dataType;
    }

    public void setVersionName(String version) {
        this.versionName = version;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    /**
     * The value is not checked. A negative count, or a completed count above the executable count,
     * is stored as given.
     */
    public void setExecutableCount(int executableCount) {
        this.executableCount = executableCount;
    }

    public void setCompletedCount(int completedCount) {
        this.completedCount = completedCount;
    }

    public void setExecutorName(String executor) {
        this.executorName = executor;
    }

    public void setTaskProcessId(Long taskProcessId) {
        this.taskProcessId = taskProcessId;
    }

    public void setModifyDate(Date modifydate) {
        this.modifyDate = modifydate;
    }

    /**
     * The getters return the fields unchanged. Any object field that was never set comes back as
     * null, so callers that format rows must handle null.
     */
    public Long getTaskId() {
        return taskId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getTaskState() {
        return taskState;
    }

    public String getOrgName() {
        return orgName;
    }

    public Long getTaskPackageId() {
        return taskPackageId;
    }

    public String getTaskPackageName() {
        return taskPackageName;
    }

    public String getTaskName() {
        return taskName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getPeriodName() {
        return periodName;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public int getExecutableCount() {
        return executableCount;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public String getSubmitDate() {
        return submitDate;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public String getApproveBillNo() {
        return approveBillNo;
    }

    public String getApproveDesc() {
        return approveDesc;
    }

    public String getExecutorName() {
        return executorName;
    }

    public Long getTaskProcessId() {
        return taskProcessId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }
}
