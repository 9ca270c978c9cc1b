/*
 * Holds one eb_taskprocess row as getRefTaskProcessInfoByPackage reads it; checkMatchStatus and
 * the tree builders then count it by status, readOnly and endDate. The loader fills the user sets
 * only when asked to load users, and takes both dates from the process's task, so all processes of
 * one task share them.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * One task process (a task of a package run by one org on one template) with its executors,
 * supervisors and state, as the task monitor counts and lists it.
 */
public class TaskProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Task taskInfo;
    private Long orgId;
    private Long tempId;
    /**
     * Starts empty and is never null as built; the loader adds to it and buildOrgTree iterates it
     * unchecked, so a setter must not pass null.
     */
    private Set<Long> execUsersId = new HashSet<>(4);
    private Set<Long> watchUsersId = new HashSet<>(4);
    private String status;
    /**
     * Derived by the loader from status; the counters test it before any other state, so with
     * status READONLY and a past endDate the process counts as read-only, not overdue.
     */
    private boolean readOnly;
    private Date beginDate;
    private Date endDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Task getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(Task taskInfo) {
        this.taskInfo = taskInfo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Set<Long> getExecUsersId() {
        return execUsersId;
    }

    public void setExecUsersId(Set<Long> execUsersId) {
        this.execUsersId = execUsersId;
    }

    public Set<Long> getWatchUsersId() {
        return watchUsersId;
    }

    public void setWatchUsersId(Set<Long> watchUsersId) {
        this.watchUsersId = watchUsersId;
    }

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    /** The report process state (a TaskProcessStateEnum code). */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
