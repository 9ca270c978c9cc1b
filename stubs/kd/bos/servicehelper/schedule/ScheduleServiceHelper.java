// Stand-in, not the real class: the scheduler runs a dispatched job's task class (created by its name) at once, in
// the caller's thread, with the job's params, and prints what happens; a queried task has ended, with the data it reported.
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
            if (task.customData != null) {
                DATA.put(taskId, com.alibaba.fastjson.JSON.toJSONString(task.customData));
            }
            System.out.println("[task done] " + jobInfo.getTaskClassname());
        } catch (Throwable e) {
            System.out.println("[task failed] " + jobInfo.getTaskClassname() + ": " + e);
        }
        return taskId;
    }

    private static final java.util.Map<String, String> DATA = new java.util.concurrent.ConcurrentHashMap<>();

    public static TaskInfo queryTask(String taskId) {
        TaskInfo info = new TaskInfo();
        info.setData(taskId == null ? null : DATA.get(taskId));
        return info;
    }
}
