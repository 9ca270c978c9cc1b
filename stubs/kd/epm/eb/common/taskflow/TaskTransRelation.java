// Stand-in, not the real class: only what this project calls; a transfer relation with its name.
package kd.epm.eb.common.taskflow;

public class TaskTransRelation {

    private String name;

    public TaskTransRelation() {
    }

    public TaskTransRelation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
