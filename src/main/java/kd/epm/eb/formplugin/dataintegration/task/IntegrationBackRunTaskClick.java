package kd.epm.eb.formplugin.dataintegration.task;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Click handler for the integration run's progress entry. It opens the run's log list only after the
 * task has ended.
 */
public class IntegrationBackRunTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        IFormView mainView = this.getMainView();
        // The job's "actionId" parameter identifies the run whose log rows are listed.
        JobInfo jobInfo = getJobFormInfo().getJobInfo();
        // While the task is still running the click does nothing beyond the default handling.
        if (taskInfo.isTaskEnd()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("eb_integration_log");
            // Opened in a new tab of the main page.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The list is filtered to the log rows of the run the job followed.
            showParameter.getListFilterParameter().setQFilters(Collections.singletonList(
                    new QFilter("actionid", "=", String.valueOf(jobInfo.getParams().get("actionId")))));
            // Newest log rows first.
            showParameter.getListFilterParameter().setOrderBy("id desc");
            mainView.showForm(showParameter);
        }
    }
}
