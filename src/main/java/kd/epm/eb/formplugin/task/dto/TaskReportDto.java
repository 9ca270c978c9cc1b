package kd.epm.eb.formplugin.task.dto;

import java.util.Date;

public class TaskReportDto {

    public TaskReportDto() {
    }

    public void setReportProcessId(Object id) {
    }

    public void setTaskState(Object status) {
    }

    public void setSubmitDate(Object object) {
    }

    public void setSubmitUserName(Object object) {
    }

    public void setSubmitEntityName(Object object) {
    }

    public void setApproveBillNo(Object billno) {
    }

    public void setApproveDesc(Object object) {
    }

    public void setTaskId(Long taskId) {
    }

    public void setTaskName(String taskName) {
    }

    public void setTaskPackageId(Long taskListId) {
    }

    public void setTaskPackageName(String taskListName) {
    }

    public void setStartDate(Date taskBeginTime) {
    }

    public void setEndDate(Date taskDeadline) {
    }

    public void setOrgId(Long orgId) {
    }

    public void setOrgName(String orgName) {
    }

    public void setTaskType(String catalog) {
    }

    public void setPeriodName(String year) {
    }

    public void setDataTypeName(String dataType) {
    }

    public void setVersionName(String version) {
    }

    public void setTemplateId(Long templateId) {
    }

    public void setTemplateName(String templateName) {
    }

    public void setTemplateNumber(String templateNumber) {
    }

    public void setTemplateType(String templateType) {
    }

    public void setExecutableCount(int executableCount) {
    }

    public void setCompletedCount(int completedCount) {
    }

    public void setExecutorName(String executor) {
    }

    public void setTaskProcessId(Long taskProcessId) {
    }

    public void setModifyDate(Date modifydate) {
    }

    public Long getTaskId() {
        return null;
    }

    public Long getOrgId() {
        return null;
    }

    public String getTaskState() {
        return null;
    }

    public String getOrgName() {
        return null;
    }

    public Object getTaskPackageId() {
        return null;
    }

    public Object getTaskPackageName() {
        return null;
    }

    public Object getTaskName() {
        return null;
    }

    public Object getStartDate() {
        return null;
    }

    public Date getEndDate() {
        return null;
    }

    public Object getTaskType() {
        return null;
    }

    public Object getPeriodName() {
        return null;
    }

    public Object getDataTypeName() {
        return null;
    }

    public Object getVersionName() {
        return null;
    }

    public Object getTemplateName() {
        return null;
    }

    public Object getTemplateNumber() {
        return null;
    }

    public Object getTemplateId() {
        return null;
    }

    public Object getTemplateType() {
        return null;
    }

    public Object getExecutableCount() {
        return null;
    }

    public Object getCompletedCount() {
        return null;
    }

    public Long getReportProcessId() {
        return null;
    }

    public Object getSubmitDate() {
        return null;
    }

    public Object getSubmitUserName() {
        return null;
    }

    public Object getSubmitEntityName() {
        return null;
    }

    public Object getApproveBillNo() {
        return null;
    }

    public Object getApproveDesc() {
        return null;
    }

    public Object getExecutorName() {
        return null;
    }

    public Object getTaskProcessId() {
        return null;
    }

    public Object getModifyDate() {
        return null;
    }
}
