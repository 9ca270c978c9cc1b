package kd.epm.eb.formplugin.task.dto;

import java.util.Date;
import kd.epm.eb.common.decompose.TaskStatus;

public class TaskTransferDto {

    public TaskTransferDto() {
    }

    public void setTaskId(long taskId) {
    }

    public void setTaskId(Long taskId) {
    }

    public void setTaskPackageName(Object taskPackageName) {
    }

    public void setExecutorIds(String executorIds) {
    }

    public void setOrgId(Object orgId) {
    }

    public Object getTaskPackageName() {
        return null;
    }

    public Long getTaskId() {
        return null;
    }

    public Object getTaskName() {
        return null;
    }

    public Object getTaskStateName() {
        return null;
    }

    public TaskStatus getSubTaskStatus() {
        return null;
    }

    public Long getOrgId() {
        return null;
    }

    public Object getOrgName() {
        return null;
    }

    public Object getExecutorIds() {
        return null;
    }

    public Object getExecutorNames() {
        return null;
    }

    public Object getSupervisorNames() {
        return null;
    }

    public Date getStartData() {
        return null;
    }

    public Date getEndDate() {
        return null;
    }

    public Object getModifierName() {
        return null;
    }

    public Object getModifyDate() {
        return null;
    }

    public void setOrgName(String orgName) {
    }

    public void setTaskStateCode(Object code) {
    }

    public void setTaskStateName(Object name) {
    }

    public void setExecutorNames(String executorShowNames) {
    }

    public void setSupervisorNames(String supervisorShowNames) {
    }

    public void setTaskName(Object string) {
    }

    public void setTaskPackageSeq(Object intValue) {
    }

    public void setSubTaskStatus(Object enumByValue) {
    }

    public void setTaskSeq(Object intValue) {
    }

    public void setModifierName(Object string) {
    }

    public void setModifyDate(Object date) {
    }

    public void setStartData(Object date) {
    }

    public void setEndDate(Object date) {
    }

    public void setTaskPackageId(Object taskPackageId) {
    }

    public void setPeriodName(String periodName) {
    }

    public Object getTaskPackage() {
        return null;
    }

    public Object getName() {
        return null;
    }

    public Object getId() {
        return null;
    }
}
