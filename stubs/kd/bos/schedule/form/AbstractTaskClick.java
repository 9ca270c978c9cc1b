// Stand-in, not the real class: only what this project calls; a job's click class gets its job, its task and the main view
// from JobForm.clickLast (what the host gives it when the user clicks the finished task).
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class AbstractTaskClick {

    JobFormInfo jobFormInfo;
    String taskId;
    IFormView mainView;

    public AbstractTaskClick() {
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return kd.bos.servicehelper.schedule.ScheduleServiceHelper.queryTask(taskId);
    }

    public IFormView getMainView() {
        return mainView;
    }

    public kd.bos.schedule.form.JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }
}
