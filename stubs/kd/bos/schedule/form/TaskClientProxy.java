// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.form;

import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    public static boolean isExistTask(String taskId) {
        return false;
    }

    public static void addTask(Object view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
    }
}
