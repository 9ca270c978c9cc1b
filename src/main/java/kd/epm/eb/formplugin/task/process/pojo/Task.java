/*
 * Carries one task for the monitor: getRefTaskProcessInfoByPackage builds a single instance per
 * task id in each load and gives it to every process of that task, so changing it changes all of
 * them.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;

import kd.epm.eb.common.enums.task.SubTaskStatusEnum;

/**
 * A task (sub-task) of a task package, as the task monitor shows it for one task process.
 */
public class Task implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private SubTaskStatusEnum subTaskStatus;
    /**
     * Null when the task's package id is not a key of the packages passed to the loader, and
     * buildTaskTree then skips the process.
     */
    private TaskPackage taskPackage;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SubTaskStatusEnum getSubTaskStatus() {
        return subTaskStatus;
    }

    public void setSubTaskStatus(SubTaskStatusEnum subTaskStatus) {
        this.subTaskStatus = subTaskStatus;
    }

    public TaskPackage getTaskPackage() {
        return taskPackage;
    }

    public void setTaskPackage(TaskPackage taskPackage) {
        this.taskPackage = taskPackage;
    }
}
