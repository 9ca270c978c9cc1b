/*
 * Serializable holder of an id, a name, a number and a task package sequence. Callers fill it
 * through the setters after using the no-argument constructor.
 */
package kd.epm.eb.formplugin.task;

public class BgTaskMonitorNewNodeModel implements java.io.Serializable {


    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    /**
     * This is an Integer, not an int, so a node whose sequence was never set reads back as null.
     */
    private Integer taskpackageseq;

    public BgTaskMonitorNewNodeModel() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setTaskpackageseq(Integer taskpackageseq) {
        this.taskpackageseq = taskpackageseq;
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
