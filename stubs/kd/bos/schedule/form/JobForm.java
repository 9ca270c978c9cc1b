// Stand-in, not the real class: dispatching a job form runs its job's task at once (ScheduleServiceHelper.dispatch); then the
// progress form closes, as the host's does when the task ends: its close callback gets {taskinfo: the task's info as JSON}.
package kd.bos.schedule.form;

public class JobForm {

    public static void dispatch(JobFormInfo jobFormInfo, Object view) {
        String taskId = kd.bos.servicehelper.schedule.ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        kd.bos.form.CloseCallBack back = jobFormInfo.getCloseCallBack();
        if (back != null && back.getPlugin() instanceof kd.bos.form.plugin.IFormPlugin) {
            java.util.Map<String, Object> returnData = new java.util.HashMap<>();
            returnData.put("taskinfo", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(
                    kd.bos.servicehelper.schedule.ScheduleServiceHelper.queryTask(taskId)));
            kd.bos.form.events.ClosedCallBackEvent closed = new kd.bos.form.events.ClosedCallBackEvent(view, back.getActionId(), returnData);
            closed.setView(view instanceof kd.bos.form.IFormView ? (kd.bos.form.IFormView) view : null);
            ((kd.bos.form.plugin.IFormPlugin) back.getPlugin()).closedCallBack(closed);
        }
    }
}
