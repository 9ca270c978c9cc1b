// Stand-in, not the real class: only what this project calls, with plain defaults; the sub-task checks, close and delete
// read and write the store's tasks (eb_task), their dispatches (eb_taskorg) and the task flows' nodes (eb_bgmtaskflow).
package kd.epm.eb.common.utils.task;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BgTaskServiceHelper {

    /** Whether a node of a task flow holds one of the tasks. */
    public static boolean checkRefTaskFlow(Long[] taskIds) {
        java.util.List<Long> ids = java.util.Arrays.asList(taskIds);
        return kd.bos.runner.Store.find("eb_bgmtaskflow", null, null, 0).stream().flatMap(f -> f.getDynamicObjectCollection("nodeentry").stream())
                .flatMap(n -> n.getDynamicObjectCollection("subtasks").stream()).anyMatch(t -> ids.contains(t.getLong("fbasedataid_id")));
    }

    /** Whether another task relies on one of the tasks (its relytasks). */
    public static boolean checkRefTask(Long[] taskIds) {
        java.util.List<Long> ids = java.util.Arrays.asList(taskIds);
        return kd.bos.runner.Store.find("eb_task", null, null, 0).stream().filter(t -> !ids.contains(t.getLong("id")))
                .flatMap(t -> t.getDynamicObjectCollection("relytasks").stream()).anyMatch(r -> ids.contains(r.getLong("fbasedataid_id")));
    }

    /** Whether one of the tasks is dispatched to an organisation. */
    public static boolean checkTaskDisPatch(Long[] taskIds) {
        return !kd.bos.runner.Store.find("eb_taskorg", new kd.bos.orm.query.QFilter("taskid", "in", taskIds), null, 0).isEmpty();
    }

    /** Sets the tasks' status (isclosed) to the value of the SubTaskStatusEnum given. */
    public static void setTaskClosed(Long[] taskIds, Object status) {
        java.util.List<DynamicObject> tasks = kd.bos.runner.Store.find("eb_task", new kd.bos.orm.query.QFilter("id", "in", taskIds), null, 0);
        tasks.forEach(t -> t.set("isclosed", ((kd.epm.eb.common.enums.task.SubTaskStatusEnum) status).getValue()));
        kd.bos.runner.Store.save(tasks);
    }

    public static boolean delete(Long[] taskIds) {
        return kd.bos.runner.Store.delete("eb_task", taskIds) > 0;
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
