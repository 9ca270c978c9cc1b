// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine.task;

public class TaskDelegateUtil {

    public static boolean isDelegateTask(Long taskId, Object userId) {
        return false;
    }
}
