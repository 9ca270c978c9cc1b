// Stand-in, not the real class: only what this project calls, with plain defaults; a data holder of a task flow's id, number,
// name, status and the record (eb_bgmtaskflow) it was read from.
package kd.epm.eb.common.taskflow.graph;

public class TaskFlowGraph {

    private Long id;
    private String number;
    private String name;
    private boolean status;
    private transient kd.bos.dataentity.entity.DynamicObject record;

    public TaskFlowGraph() {
    }

    public TaskFlowGraph(kd.bos.dataentity.entity.DynamicObject record) {
        this.record = record;
        this.id = record.getLong("id");
        this.number = record.getString("number");
        this.name = record.getString("name");
        this.status = "1".equals(record.getString("status")) || "true".equals(record.getString("status"));
    }

    public kd.bos.dataentity.entity.DynamicObject getRecord() {
        return record;
    }

    public boolean getStatus() {
        return status;
    }

    public Object setStatus(boolean value) {
        status = value;
        return null;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }
}
