package kd.epm.eb.formplugin.task.process.pojo;

public class TaskPackage {

    public Long getBizModelId() {
        return null;
    }

    public Long getOrgViewId() {
        return null;
    }
}
