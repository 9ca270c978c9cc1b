package kd.epm.eb.formplugin.task;

public class BgTaskMonitorNewNodeModel implements java.io.Serializable {


    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private Integer taskpackageseq;

    public BgTaskMonitorNewNodeModel() {
    }

    public void setId(String object) {
        this.id = object;
    }

    public void setName(String string) {
        this.name = string;
    }

    public void setNumber(String string) {
        this.number = string;
    }

    public void setTaskpackageseq(Integer integer) {
        this.taskpackageseq = integer;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getTaskpackageseq() {
        return taskpackageseq;
    }
}
