// Stand-in, not the real class: dispatching a job form runs its job's task at once (ScheduleServiceHelper.dispatch); then the
// progress form closes, as the host's does when the task ends: its close callback (the page's plug-in, or an ICloseCallBack class it names) gets {taskinfo: the task's info as JSON}.
// The job dispatched last is kept: clickLast gives its click class (setClickClassName), created by its name, as the host does
// when the user clicks the finished task, over the job, its task and the main view.
package kd.bos.schedule.form;

public class JobForm {

    private static JobFormInfo lastJob;
    private static String lastTaskId;

    /** The click class of the job dispatched last, ready to click (null where there is none). */
    public static AbstractTaskClick clickLast(kd.bos.form.IFormView mainView) throws ReflectiveOperationException {
        if (lastJob == null || lastJob.getClickClassName() == null) {
            return null;
        }
        AbstractTaskClick click = (AbstractTaskClick) Class.forName(lastJob.getClickClassName()).getDeclaredConstructor().newInstance();
        click.jobFormInfo = lastJob;
        click.taskId = lastTaskId;
        click.mainView = mainView;
        return click;
    }

    public static void dispatch(JobFormInfo jobFormInfo, Object view) {
        String taskId = kd.bos.servicehelper.schedule.ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        lastJob = jobFormInfo;
        lastTaskId = taskId;
        kd.bos.form.CloseCallBack back = jobFormInfo.getCloseCallBack();
        Object listener = back == null ? null : back.getPlugin();
        if (listener instanceof String) { // a callback class named by the page: created by its name, as the host does
            try {
                listener = Class.forName((String) listener).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (listener instanceof kd.bos.form.plugin.IFormPlugin || listener instanceof kd.bos.form.ICloseCallBack) {
            java.util.Map<String, Object> returnData = new java.util.HashMap<>();
            returnData.put("taskinfo", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(
                    kd.bos.servicehelper.schedule.ScheduleServiceHelper.queryTask(taskId)));
            kd.bos.form.events.ClosedCallBackEvent closed = new kd.bos.form.events.ClosedCallBackEvent(view, back.getActionId(), returnData);
            closed.setView(view instanceof kd.bos.form.IFormView ? (kd.bos.form.IFormView) view : null);
            if (listener instanceof kd.bos.form.plugin.IFormPlugin) {
                ((kd.bos.form.plugin.IFormPlugin) listener).closedCallBack(closed);
            } else {
                ((kd.bos.form.ICloseCallBack) listener).closedCallBack(closed);
            }
        }
    }
}
