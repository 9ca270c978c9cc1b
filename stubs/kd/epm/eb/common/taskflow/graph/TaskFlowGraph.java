// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.taskflow.graph;

public class TaskFlowGraph {

    public Object setStatus(boolean flag) {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setNumber(String number) {
    }

    public void setName(String name) {
    }
}
