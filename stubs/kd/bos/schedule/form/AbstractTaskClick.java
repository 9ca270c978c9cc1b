// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class AbstractTaskClick {

    public AbstractTaskClick() {
    }

    public void click(ClickEventArgs e) {
    }

    public TaskInfo queryTask() {
        return null;
    }

    public IFormView getMainView() {
        return null;
    }

    public kd.bos.schedule.form.JobFormInfo getJobFormInfo() {
        return null;
    }
}
