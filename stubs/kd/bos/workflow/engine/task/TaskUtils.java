// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine.task;

public class TaskUtils {

    public static boolean isTaskSuspended(Object taskId) {
        return false;
    }
}
