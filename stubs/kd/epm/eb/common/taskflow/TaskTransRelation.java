// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.taskflow;

public class TaskTransRelation {

    public String getName() {
        return null;
    }
}
