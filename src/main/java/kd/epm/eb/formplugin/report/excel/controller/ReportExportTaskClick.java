/*
 * Reacts to a click on a scheduled job's progress entry: after the base click handling it queries
 * the task and, only once the task has ended, opens the eb_exportfilelist list as a 960 by 580
 * modal window showing the rows created by the user the job ran as.
 */
package kd.epm.eb.formplugin.report.excel.controller;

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
 * Click handler for the report import job's progress entry. It opens the import and export log list only after the
 * task has ended.
 */
public class ReportExportTaskClick extends AbstractTaskClick {
    @Override
    public void click(ClickEventArgs e) {
        super.click(e);
        TaskInfo taskInfo = queryTask();
        IFormView mainView = this.getMainView();
        JobInfo jobInfo = getJobFormInfo().getJobInfo();
        // While the task is still running the click does nothing beyond the base handling.
        if(taskInfo.isTaskEnd()){
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("eb_exportfilelist");
            OpenStyle openStyle = showParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            StyleCss css = new StyleCss();
            css.setWidth("960");
            css.setHeight("580");
            openStyle.setInlineStyleCss(css);
            showParameter.setMultiSelect(true);
            showParameter.setShowTitle(true);
            showParameter.setLookUp(false);
            // The user id is also passed as a custom parameter, but it is the QFilter below that
            // limits the listed rows to that creater.
            showParameter.setCustomParam("creater",jobInfo.getRunByUserId());

            ArrayList<QFilter> filters = Lists.newArrayList();
            filters.add(new QFilter("creater", "=", Long.valueOf(jobInfo.getRunByUserId())));
            showParameter.getListFilterParameter().setQFilters(filters);
            mainView.showForm(showParameter);
        }
    }
}
