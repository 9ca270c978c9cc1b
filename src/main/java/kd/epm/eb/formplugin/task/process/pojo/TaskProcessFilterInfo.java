package kd.epm.eb.formplugin.task.process.pojo;

import java.util.HashSet;
import java.util.Set;

public class TaskProcessFilterInfo {

    public TaskProcessFilterInfo() {
    }

    public void setTargetStatus(TaskStatus taskStatusByColKey) {
    }

    public void setTaskPackageIds(HashSet hashSet) {
    }

    public void setOrgIds(HashSet hashSet) {
    }

    public void setTaskIds(HashSet hashSet) {
    }

    public void setOrgIds(Set orgIds) {
    }

    public void setTaskPackageIds(Set selTaskPackageIds) {
    }

    public Object getOrgIds() {
        return null;
    }

    public Object getTaskPackageIds() {
        return null;
    }

    public Object getTargetStatus() {
        return null;
    }
}
