// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    public static String dispatch(JobInfo jobInfo) {
        return null;
    }

    public static TaskInfo queryTask(String taskId) {
        return null;
    }
}
