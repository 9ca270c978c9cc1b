package kd.epm.eb.formplugin.task.process.pojo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * What the task monitor's detail list shows: the task processes of these packages, orgs and tasks
 * (an empty set means no restriction) that are in the target state.
 */
public class TaskProcessFilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The defaults select everything: state ALL and empty id sets, which under the class rule
     * restrict nothing.
     */
    private TaskStatus targetStatus = TaskStatus.ALL;
    private Set<Long> taskPackageIds = new HashSet<>(4);
    private Set<Long> orgIds = new HashSet<>(4);
    private Set<Long> taskIds = new HashSet<>(4);

    public TaskProcessFilterInfo() {
    }

    public void setTargetStatus(TaskStatus targetStatus) {
        this.targetStatus = targetStatus;
    }

    public TaskStatus getTargetStatus() {
        return targetStatus;
    }

    /**
     * The setters store the caller's set as given, so a null replaces the empty default.
     */
    public void setTaskPackageIds(Set<Long> taskPackageIds) {
        this.taskPackageIds = taskPackageIds;
    }

    public Set<Long> getTaskPackageIds() {
        return taskPackageIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setTaskIds(Set<Long> taskIds) {
        this.taskIds = taskIds;
    }

    public Set<Long> getTaskIds() {
        return taskIds;
    }
}
