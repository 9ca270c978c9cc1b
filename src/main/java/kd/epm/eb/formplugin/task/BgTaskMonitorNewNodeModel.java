package kd.epm.eb.formplugin.task;

public class BgTaskMonitorNewNodeModel {

    public BgTaskMonitorNewNodeModel() {
    }

    public void setId(Object object) {
    }

    public void setName(Object string) {
    }

    public void setNumber(Object string) {
    }

    public void setTaskpackageseq(Object integer) {
    }

    public String getId() {
        return null;
    }

    public Object getName() {
        return null;
    }
}
