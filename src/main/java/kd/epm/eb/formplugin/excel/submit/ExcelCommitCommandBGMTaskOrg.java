/*
 * Org-level task commit command for Excel submissions, run from ExcelBgTaskExecutePlugin.itemClick
 * for the orgcommit item. Selected nodes come from the Excel report lists with the TASKORG kind,
 * and getTaskList takes the task list id out of the selected node id. Before building the list
 * panel, it loads report process statuses for the model, filtered by the current user's role, and
 * stores them in the page cache. formPlugin is cast to ExcelBgTaskExecutePlugin, so it must be of
 * that type.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.reportprocess.helper.BgTaskProcessHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.approveBill.CommitCancel;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTaskOrg;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.TaskTreePanelDraw;

/**
 * 组织 提交
 *
 */
public class ExcelCommitCommandBGMTaskOrg extends CommitCommandBGMTaskOrg {

    protected ExcelReportSubMitParams reportSubmitParams = null;

    public ExcelCommitCommandBGMTaskOrg(String btnName) {
        super(btnName);
    }

    public ExcelCommitCommandBGMTaskOrg(ExcelReportSubMitParams reportSubmitParams) {
        super(reportSubmitParams.getBtnName());
        // The button name is read from reportSubmitParams, so null parameters throw before the
        // field is set.
        this.reportSubmitParams = reportSubmitParams;
    }

    @Override
    protected CommitCancel getCommitCancelPlugin(IBgTaskExecutePlugin formPlugin) {
        return new ExcelCommitCancel(formPlugin);
    }

    @Override
    protected ApproveBillSubMitInfo getApproveBillParams(String btnName, Collection<ApproveBillRptTemp> rptTemps) {
        ApproveBillSubMitInfo returns = super.getApproveBillParams(btnName, rptTemps);
        // The approve-bill info is serialized into the inherited page cache under rptinfo.
        pageCache.put("rptinfo", ObjectSerialUtil.toByteSerialized(returns));
        return returns;
    }

    @Override
    protected Map<String, Object> getSelectNodes() {

        // Null parameters pass a null list; TASKORG marks the lookup as task-org.
        return new ExcelReportSubMitCommon().getSelectNodes(reportSubmitParams == null ? null : reportSubmitParams.getExcelReportLists(), ExcelReportSubmitEnum.TASKORG);
    }

    @Override
    protected String getTaskList() {
        Map<String, Object> map = getSelectNodes();
        // A null selection means there is no task list.
        if (map == null) {
            return null;
        }
        String taskList = null;
        String nodeId = (String) map.get("id");
        // Only an id with exactly three underscore-separated parts yields a task list. For
        // example, 101_202_303 gives 101, while 101_202 gives null.
        String[] split = nodeId.split("_");
        if (split.length == 3) {
            taskList = split[0];
        }
        return taskList;
    }

    @Override
    protected ExcelListPanelDraw getListPanelDraw() {
        // The status map is refreshed in the page cache before the panel draw is built on the same
        // view.
        putReportProcessStatusMap();
        // The values keyed current_taskp, current_org, current_task and filterCache are read from
        // the view's page cache and may be null; the final argument is fixed to false.
        return new ExcelListPanelDraw(formPlugin.getModelId(), ((BgTaskExecutePlugin) formPlugin).getUserRole(),
                formView.getPageCache().get("current_taskp"),
                formView.getPageCache().get("current_org"),
                formView.getPageCache().get("current_task"),
                formView.getPageCache().get("filterCache"), formView,false);
    }

    private void putReportProcessStatusMap() {
        // Limits the status query to the current model and to eb_templateentity templates.
        QFBuilder builder = new QFBuilder("task.tasklist.model", "=", formPlugin.getModelId());
        builder.add("templatetype", "=", "eb_templateentity");
        // Supervisors are matched on the entry supervisor field and every other role on the
        // executors list, both against the current user id.
        if ("supervisor".equals(((ExcelBgTaskExecutePlugin)formPlugin).getUserRole())) {//主管
            builder.add("entryentity.supervisor","=", UserUtils.getUserId());
        }else {//制单用户
            builder.add("executors.fbasedataid_id","=", UserUtils.getUserId());
        }
        TaskTreePanelDraw panelDraw = new TaskTreePanelDraw(formPlugin.getModelId(),((ExcelBgTaskExecutePlugin)formPlugin).getUserRole(),
                formView.getPageCache().get("filterCache"), formView);
        // An extra process filter from the task tree panel is added only when the panel returns
        // one.
        QFilter qFilter = panelDraw.getTaskPrecessIdQfilter();
        if (qFilter != null) {
            builder.add(qFilter);
        }
        // The linked map keeps entries in the order the helper inserts them.
        Map<Long, String> reportProcessStatusMap = Maps.newLinkedHashMap();
        // When the helper returns true, nothing is written, so any map cached earlier stays in
        // place.
        if (BgTaskProcessHelper.loadReportProcessStatus(formPlugin.getModelId(), builder, reportProcessStatusMap)) {
            return;
        }
        // The map's JSON text is passed through GZIPUtils.zipAndBase64 and stored as a big object
        // under reportProcessStatusMap.
        formView.getPageCache().putBigObject("reportProcessStatusMap", GZIPUtils.zipAndBase64(JSONUtils.toString(reportProcessStatusMap)));
    }
}
