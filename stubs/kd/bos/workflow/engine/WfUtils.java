// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.workflow.engine;

public class WfUtils {

    public static boolean isEmpty(String t) {
        return false;
    }

    public static boolean isNotEmpty(String suspensionState) {
        return false;
    }

    public static boolean exist(String entityName, String taskId) {
        return false;
    }
}
