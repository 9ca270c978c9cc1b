/*
 * Adapts the budget task execution form plugin so Excel-side submissions can use it. It holds the
 * spread container, submit parameters and open-report parameters passed in at construction, and
 * feeds them to the report process, the task lookup and the commit commands. getTemplateModel
 * stamps the model id from the open-report parameters, and getReportProcessPlugin picks a dynamic
 * or fixed report process by the report type kept in the page cache. getTaskIds turns the
 * submitted report lists into task ids. itemClick routes org commits through a task-org command,
 * then copies a skip flag from the page cache into the spread container.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelOpenReportParams;
import kd.epm.eb.formplugin.excel.excelEntity.report.ExcelReportList;
import kd.epm.eb.formplugin.excel.excelEntity.submit.ExcelReportSubMitParams;
import kd.epm.eb.formplugin.excel.report.ExcelDynamicReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelFixReportProcess;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;

/**
 * Excel 保存/提交 处理
 *
 */
public class ExcelBgTaskExecutePlugin extends BgTaskExecutePlugin {

    /**
     * Spreadsheet container handed to each report process and to the org-commit approver lookup;
     * itemClick also writes the skip flag into its operate map.
     */
    private ExcelSpreadContainer spreadContainer;
    private ExcelReportSubMitParams reportSubmitParams;

    public ExcelReportSubMitParams getReportSubmitParams() {
        return reportSubmitParams;
    }

    public void setReportSubmitParams(ExcelReportSubMitParams reportSubmitParams) {
        this.reportSubmitParams = reportSubmitParams;
    }

    /**
     * May be null; getTemplateModel then sets a null model id instead of reading the base info.
     */
    private ExcelOpenReportParams openReportParams;
    private static final Log log = LogFactory.getLog(ExcelBgTaskExecutePlugin.class);

    public ExcelBgTaskExecutePlugin(ExcelSpreadContainer spreadContainer, ExcelReportSubMitParams reportSubmitParams, ExcelOpenReportParams openReportParams) {
        this.spreadContainer = spreadContainer;
        this.reportSubmitParams = reportSubmitParams;
        this.openReportParams = openReportParams;
    }

    @Override
    public ITemplateModel getTemplateModel() {

        ITemplateModel templateModel = super.getTemplateModel();
        // When open-report parameters exist, the base info's model id is converted with
        // Long.valueOf; without them the model id becomes null rather than throwing.
        templateModel.setModelId(openReportParams == null ? null : Long.valueOf(openReportParams.getBaseInfo().getModelId()));
        return templateModel;
    }

    @Override
    public AbstractReportPlugin getReportProcessPlugin() {
        // The process is built once and then reused; abstractReportPlugin is inherited from the
        // base plugin, not declared here.
        if (abstractReportPlugin == null) {
            String rpt_type = null;
            // Without a report type in the page cache, nothing is built and null is returned, so
            // callers must handle a null process.
            if ((rpt_type = getPageCache().get("current_rpt_type")) == null)
                return null;
            // Only the dynamic and EB fixed template types map to an Excel process; both receive
            // the same open-report parameters and container.
            if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type)) {
                abstractReportPlugin = new ExcelDynamicReportProcess(openReportParams, spreadContainer);
            } else if (BgTemplateTypeEnum.EBFIX.getNumber().equals(rpt_type)) {
                abstractReportPlugin = new ExcelFixReportProcess(openReportParams, spreadContainer);
            }
        }
        // The excel source mark is written to the process page cache on every call, not only when
        // the process is first built.
        abstractReportPlugin.getPageCache().put("sourceFrom", "excel");
        return abstractReportPlugin;
    }


    @Override
    public void fireCurrTreeNodeClick() {
    }

    @Override
    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
    }

    @Override
    protected void afterCancelCommit() {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Any closed child form shows the submit-success message, because the event is not
        // inspected.
        getView().showSuccessNotification(ResManager.loadKDString("提交成功", "BgApplySplitBillPlugin_6", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Collects the parent ids of the submitted report lists as task list ids, plus their non-null
     * sub-task numbers, then loads the matching eb_task ids; with null parameters or no report
     * lists it returns an empty set.
     */
    @Override
    protected Set<Long> getTaskIds() {
        Set<Long> returns = new HashSet<>(16);
        Set<Long> taskListIds = new HashSet<>(16);
        Set<String> subTaskNumbers = new HashSet<>(16);
        if (reportSubmitParams != null) {
            List<ExcelReportList> reportLists = reportSubmitParams.getExcelReportLists();
            if (reportLists != null) {
                reportLists.forEach(e -> taskListIds.add(e.getBaseInfo().getParentId()));
                reportLists.forEach(e -> {
                    if (e.getBaseInfo().getSubTaskNumber() != null) {
                        subTaskNumbers.add(e.getBaseInfo().getSubTaskNumber());
                    }
                });
            }

            log.info("submitReport_ExcelsubTask_number:" + JSON.toJSONString(subTaskNumbers));
            // Excludes tasks whose isclosed value equals the UNABLE status. Each later filter is
            // added only when its set is non-empty, so when both sets are filled a task must match
            // a task list and a number.
            QFBuilder qfBuilder = new QFBuilder("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
            if (taskListIds != null && taskListIds.size() > 0) {
                qfBuilder.add(new QFilter("tasklist.id", "in", taskListIds));
            }
            if (subTaskNumbers != null && subTaskNumbers.size() > 0) {
                qfBuilder.add(new QFilter("number", "in", subTaskNumbers));
            }
            // The isclosed filter is always added, so a load runs only when a task list or
            // sub-task number filter narrows the query.
            if (!taskListIds.isEmpty() || !subTaskNumbers.isEmpty()) {
                Map<Object, DynamicObject> tasks = BusinessDataServiceHelper.loadFromCache(
                        "eb_task",
                        "id",
                        qfBuilder.toArray());
                // Only the id field is loaded, and each loaded record contributes its id to the
                // result set.
                tasks.values().forEach(obj -> returns.add(obj.getLong("id")));
            }
        }

        log.info("submitReport_ExcelsubTask:" + JSON.toJSONString(returns));
        return returns;
    }

    @Override
    protected ExcelCommitCommandBGMTask getCommitPlugin(String btnName) {
        // The button name argument is ignored; the command reads its button name from
        // reportSubmitParams, which its constructor dereferences.
        return new ExcelCommitCommandBGMTask(reportSubmitParams);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Clears any skip flag left from an earlier click, so the check at the end reacts only to
        // a flag put there during this click.
        getPageCache().remove("isexcelkip");
        getPageCache().put("sourceFrom", "excel");

        // Base handling runs after the page cache is marked as excel-sourced and before the
        // org-commit branch.
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            // 组织提交
            case "orgcommit":
                if (orgCommitCheck()) {
                    // 下个环节的审批人
                    ExcelReportSubMitCommon.getOrgCommitAuditName(getModelId(), spreadContainer);
                    // Commits with a task-org command built from the same submit parameters,
                    // passing this plugin as the executing form.
                    new ExcelCommitCommandBGMTaskOrg(reportSubmitParams).execute(this);
                }
                break;
            default:
                break;
        }

        // 将跳过标记同步到表格容器
        if ("1".equals(getPageCache().get("isexcelkip"))) {
            spreadContainer.getOperateMaps().put("isexcelkip", getPageCache().get("isexcelkip"));
        }
    }

    /**
     * Always passes, so an org commit is never blocked by this check.
     */
    private boolean orgCommitCheck() {
        return true;
    }
}
