// Stand-in, not the real class: dispatching a job form runs its job's task at once (ScheduleServiceHelper.dispatch).
package kd.bos.schedule.form;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, Object view) {
        kd.bos.servicehelper.schedule.ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
    }
}
