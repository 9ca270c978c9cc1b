/*
 * When a progress entry is clicked, the base click runs first, then the task state and the job are
 * read from the scheduling form. A log list is shown from the main view only when the task has
 * ended. The user id the job ran as is sent twice: once as a custom parameter of the list and once
 * as a filter on syncuser. While the task is still running, this method shows nothing.
 */
package kd.epm.eb.formplugin.sonmodel.sync.schedule;

import com.google.common.collect.Lists;

import java.util.ArrayList;

import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Click handler for the sub-model sync job's progress entry. It opens the sync log list (bgmd_submodelsync_log) of the
 * user who ran the job, only after the task has ended.
 */
public class BgmdMainSubModelSyncTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        IFormView mainView = this.getMainView();
        JobInfo jobInfo = getJobFormInfo().getJobInfo();
        if (taskInfo.isTaskEnd()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bgmd_submodelsync_log");
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setMultiSelect(true);
            showParameter.setShowTitle(true);
            showParameter.setLookUp(false);
            showParameter.setCustomParam("syncuser", jobInfo.getRunByUserId());

            ArrayList<QFilter> filters = Lists.newArrayList();
            // The filter keeps the loaded rows to those where syncuser equals the run-by user, and
            // the custom parameter carries the same id to the opened list.
            filters.add(new QFilter("syncuser", "=", Long.valueOf(jobInfo.getRunByUserId())));
            showParameter.getListFilterParameter().setQFilters(filters);
            mainView.showForm(showParameter);
        }
    }
}
