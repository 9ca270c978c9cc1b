// Stand-in, not the real class: the scheduler runs a dispatched job's task class (created by its name) at once, in
// the caller's thread, with the job's params, and prints what happens; a queried task has ended.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    public static String dispatch(JobInfo jobInfo) {
        String taskId = jobInfo.getId() != null ? String.valueOf(jobInfo.getId()) : "task-" + System.nanoTime();
        System.out.println("[task dispatched] " + jobInfo.getTaskClassname() + " " + jobInfo.getParams());
        try {
            kd.bos.schedule.executor.AbstractTask task = (kd.bos.schedule.executor.AbstractTask)
                    Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.taskId = taskId;
            task.execute(kd.bos.context.RequestContext.get(), jobInfo.getParams() == null ? new java.util.HashMap<>() : jobInfo.getParams());
            System.out.println("[task done] " + jobInfo.getTaskClassname());
        } catch (Throwable e) {
            System.out.println("[task failed] " + jobInfo.getTaskClassname() + ": " + e);
        }
        return taskId;
    }

    public static TaskInfo queryTask(String taskId) {
        return new TaskInfo();
    }
}
