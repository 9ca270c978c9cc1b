// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.task;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BgTaskServiceHelper {

    public static boolean checkRefTaskFlow(Long[] longs) {
        return false;
    }

    public static boolean checkRefTask(Long[] taskIds) {
        return false;
    }

    public static boolean checkTaskDisPatch(Long[] taskIds) {
        return false;
    }

    public static void setTaskClosed(Long[] taskIds, Object object) {
    }

    public static boolean delete(Long[] taskIds) {
        return false;
    }

    public static Map<Long, DynamicObject> getTaskMap(DynamicObject[] tasks) {
        return null;
    }

    public static Map<Long, Set<Long>> getRefMap(DynamicObject[] tasks) {
        return null;
    }

    public static void updateTaskTime(DynamicObject task, Map refMap, Map taskMap, DynamicObjectCollection _tasks) {
    }

    public static Date calcDeadTime(Date begin, Integer use) {
        return null;
    }

    public static Date calcBeginTime(Date dead, Integer use) {
        return null;
    }
}
