/*
 * Click handler for the rolling-budget job's progress form. Once the task has ended, it opens the
 * bgmd_rollbudget_log list as a 960 by 580 modal with multi-select, showing only rows whose
 * creater is the user who ran the job.
 */
package kd.epm.eb.formplugin.rollingbudget.job;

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
 * 滚动预算定时任务TaskClick
 **/
public class RollBudgetTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = this.queryTask();
        IFormView mainView = this.getMainView();
        JobInfo jobInfo = this.getJobFormInfo().getJobInfo();
        // While the task is still running, the click does nothing beyond the base handling.
        if (taskInfo.isTaskEnd()) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bgmd_rollbudget_log");
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setMultiSelect(true);
            showParameter.setShowTitle(true);
            showParameter.setLookUp(false);
            // The run-by user id goes in both as a custom parameter and as a QFilter on creater;
            // the filter is what limits the listed rows.
            showParameter.setCustomParam("creater", jobInfo.getRunByUserId());
            ArrayList<QFilter> filters = Lists.newArrayList();
            filters.add(new QFilter("creater", "=", Long.valueOf(jobInfo.getRunByUserId())));
            showParameter.getListFilterParameter().setQFilters(filters);
            mainView.showForm(showParameter);
        }
    }
}
