/*
 * Serializable carrier of one task row for the transfer list: task and package ids and names,
 * organisation, executors and supervisors as ids and display strings, state, dates, modifier and
 * ordering sequences. Setters store values as given and getters return them without any checks.
 * There are two setTaskId overloads, one taking a primitive id and one a boxed id.
 */
package kd.epm.eb.formplugin.task.dto;

import java.util.Date;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

public class TaskTransferDto implements java.io.Serializable {


    /**
     * A fixed serial version keeps serialized instances readable across builds while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long taskId;
    private String taskPackageName;
    /**
     * Executor ids are held in one String, not a collection. Whatever joined form the caller
     * builds is kept and returned as is.
     */
    private String executorIds;
    private Long orgId;
    private String taskName;
    private String taskStateName;
    /**
     * The sub-task status is kept as an enum constant, while the state name and state code are
     * separate strings. This class does not keep the three in step, so callers must set all of
     * them.
     */
    private SubTaskStatusEnum subTaskStatus;
    private String orgName;
    private String executorNames;
    private String supervisorNames;
    /**
     * The Date fields keep the reference passed in, so later changes to that Date object show
     * through the getters.
     */
    private Date startData;
    private Date endDate;
    private String modifierName;
    private Date modifyDate;
    private String taskStateCode;
    /**
     * The sequences are ints, so a sequence that was never set reads as 0, not null.
     */
    private int taskPackageSeq;
    private int taskSeq;
    private Long taskPackageId;
    private String periodName;

    public TaskTransferDto() {
    }

    /**
     * This overload boxes the primitive, so it always stores a non-null Long. Only the Long
     * overload can store null.
     */
    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    /**
     * Passing null clears the id, and getTaskId then returns null.
     */
    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public void setTaskPackageName(String taskPackageName) {
        this.taskPackageName = taskPackageName;
    }

    public void setExecutorIds(String executorIds) {
        this.executorIds = executorIds;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaskPackageName() {
        return taskPackageName;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskStateName() {
        return taskStateName;
    }

    public SubTaskStatusEnum getSubTaskStatus() {
        return subTaskStatus;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getExecutorIds() {
        return executorIds;
    }

    public String getExecutorNames() {
        return executorNames;
    }

    public String getSupervisorNames() {
        return supervisorNames;
    }

    public Date getStartData() {
        return startData;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getModifierName() {
        return modifierName;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setTaskStateCode(String code) {
        this.taskStateCode = code;
    }

    public void setTaskStateName(String name) {
        this.taskStateName = name;
    }

    public void setExecutorNames(String executorShowNames) {
        this.executorNames = executorShowNames;
    }

    public void setSupervisorNames(String supervisorShowNames) {
        this.supervisorNames = supervisorShowNames;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setTaskPackageSeq(int taskPackageSeq) {
        this.taskPackageSeq = taskPackageSeq;
    }

    /**
     * Stores whichever constant the caller resolved, and null is accepted.
     */
    public void setSubTaskStatus(SubTaskStatusEnum enumByValue) {
        this.subTaskStatus = enumByValue;
    }

    public void setTaskSeq(int taskSeq) {
        this.taskSeq = taskSeq;
    }

    public void setModifierName(String modifierName) {
        this.modifierName = modifierName;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setStartData(Date startData) {
        this.startData = startData;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setTaskPackageId(Long taskPackageId) {
        this.taskPackageId = taskPackageId;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public int getTaskPackageSeq() {
        return taskPackageSeq;
    }

    public int getTaskSeq() {
        return taskSeq;
    }
}
