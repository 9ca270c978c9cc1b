package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.task.ReportOperationEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.EbBaseDataEditUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.control.SpreadContainer;

/**
 * Plugin for the budget task execution list, which shows a task's reports and sets their buttons
 * from task, approval and lock state.
 */
public class BgTaskExecutePlugin extends AbstractListPlugin
        implements BeforeF7SelectListener,
        EBPermission,
        BgTaskExecuteConstant,
        HyperLinkClickListener,
        IBgTaskExecutePlugin,
        IRptMutexSupport,
        EntryGridBindDataListener,
        FilterContainerInitListener,
        MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    protected AbstractReportPlugin abstractReportPlugin;

    /**
     * 打开【出报表详情页面】
     *
     * @param qFilters 数据报表的Qfilter
     */
    private void openSubmitDetailPage(List<QFilter> qFilters) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        // The filters are passed as a Base64 string under the key "Qfilters", which the opened
        // page must read with the same key.
        formShowParameter.setCustomParam("Qfilters", SerializationUtils.serializeToBase64(qFilters));
        getView().showForm(formShowParameter);
    }

    /**
     * 显示财务报表
     */
    public void showFinReport(TreeNode node) {
        // A null node does nothing.
        if (node == null) {
            return;
        }
        /* 若树节点是审核报告 */
        if (isShowExamineReportList()) {
            treeNodeForExamineReport();
            return;
        }
        // This checks the current task's predecessor tasks for the edit operation before anything
        // is shown.
        Long curTaskId = IDUtils.toLong(this.getPageCache().get("current_task"));
        Long currentOrgViewId = getCurrentOrgViewId();
        Set<Long> set = Sets.newHashSet(curTaskId);
        checkPreTask(set, ReportOperationEnum.EDIT, currentOrgViewId);
        showExamineReportListPanel(false);

        getView().setVisible(true, "floatmenuap");
        // 显示报表相关面板，以及保存按钮
        this.setItemvisible(true, "multrptpanel", "eb_dimpanel", "btn_save");
        // When the left tree is locked, the panel keeps its state.
        if (!isLeftTreeLocked()) {// 左树锁定时不隐藏
            switchShowLeftPanel(false);
        }
        // 清除基础资料过滤缓存
        EbBaseDataEditUtil.clearBaseDataQfilterCache(getView());
        getView().updateView("multrptpanel");
        enableAllReportToolbar();
        getView().updateView("eb_dimpanel");
        this.setItemvisible(false, this.enableToolbarItemList());
        this.setItemvisible(false, "flexpanelap21", "flexpanelap1", "flexpanelap2", "fieldsetpanelap");
        // This repeats the earlier call after the hides above, so these three controls stay
        // visible whatever those calls hid.
        this.setItemvisible(true, "multrptpanel", "eb_dimpanel", "btn_save");
        this.setItemvisible(false, "adjustremark");
        // Both cache writers must run before loadReport, and "current_report_id" must be set
        // before it is read further down. Each one writes only when a match is found, so otherwise
        // the earlier cached values are left as they were.
        cacheCurrentReportId(node);
        cacheCurrentSubTaskId(node);
        loadReport(node);
        RptPluginCommonLogic.getInstance(this).addContextMenuItems();// 右键菜单

        this.workFlowStatusChanged();

        // 如果主体在审批中，不允许编辑
        Long modelId = this.getModelId();
        // An entity whose parent is in approval cannot be saved.
        if (ApproveOptimization.getInstance().isParentEntityInApprove(getView(), getTemplateId(), modelId)) {
            getView().setEnable(Boolean.FALSE, "save");
        }

        Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
        // Attachments are enabled when the status check passes or an attachment already exists for
        // this report's page members.
        boolean attachFlag = this.checkReportProcessStatus() || getReportProcessPlugin()
                .getAttachementPk(modelId, reportProcessId, getReportProcessPlugin().getPageMembersKey(),
                        AttachementTypeEnum.TEMPLATE.getValue()) != null;
        getView().setEnable(attachFlag, "btn_attachement");

        Long approveBillId = this.getApproveBillId();
        String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportProcessId, approveBillId);
        // The approval opinion is shown only for under way, completed or incomplete reports.
        getView().setVisible(
                BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                        || BgTaskStateEnum.COMPLETED.getNumber().equals(status)
                        || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status), "btn_approveopinion");

        if (this.isReadonly()) {
            getView().setVisible(false, "commit");
            getView().setEnable(Boolean.FALSE, "save", "btn_import_data", "currency_convert");
        }
        if (this.isRptReadonly()) {
            getView().setEnable(Boolean.FALSE, "save", "btn_import_data", "currency_convert");
        }
        // A disabled task blocks save and commit, except for an approval bill that is still in
        // process.
        if (BgTaskExecuteHelper.isTaskNotEnable(curTaskId) && !isInProcessApproveBill()) {
            getView().setEnable(Boolean.FALSE, "save", "commit");
        }
        // 动态报表才显示全部展开按钮
        this.setItemvisible(this.abstractReportPlugin instanceof DynamicReportProcess, "btn_expandall");
        // 审批流才有按钮
        RejectStatus processRejectStatus = this.approveCanEdit(reportProcessId, approveBillId);
        Boolean approveAdjust = CommonUtils.approveAdjust(modelId);
        // Bills opened from the central list skip the approval button handling.
        if (this.isApproveBill() && !CentralOptimization.getInstance().isFromCentralList(getView())) {
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(getReportProcessId(), getApproveBillInfo());
            // Save and commit are shown only when no approval bill exists yet or the existing one
            // was rejected.
            if (ApproveBillExistInfo.EMPTY == existApproveBill
                    || ApproveBillExistInfo.REJECT == existApproveBill) {
                // 审批流保存、提交按钮
                getView().setVisible(true, "commit", "save");
            }
            if (processRejectStatus.getCanEdit() && approveAdjust) {
                // 流程中支持审批调整，直接开放编辑
                getView().setEnable(true, "save", "btn_import_data", "btn_export_template", "delattachement");
            }
            // 审批中不支持审核
            getView().setVisible(false, "btn_auditreview");
            if (this.isFromHasDealPage() && ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034)) {
                if (processRejectStatus.isRejectOnReport()) {
                    if (processRejectStatus.isReportCurDeal() || processRejectStatus.isSubmitNode()) {
                        getView().setVisible(true, "commit");
                        getView().setVisible(false, "cancelcommit");
                    }
                }
            }
            // 从工作流中打开的界面隐藏撤回按钮
            boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(getView());
            if (fromWfApp) {
                getView().setVisible(false, "cancelcommit");
            }
            // Approve shows only for an auditor who is not on the submit node, and never when
            // opened from the workflow app.
            getView().setVisible(!fromWfApp && processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode(), "approve");
            // A completed report keeps approve visible but disabled, and offers unaudit instead.
            if (!fromWfApp && BgTaskStateEnum.COMPLETED.getNumber().equals(status)) {
                getView().setVisible(true, "approve");
                getView().setEnable(Boolean.FALSE, "approve");
                getView().setVisible(true, "unaudit");
            } else {
                getView().setVisible(false, "unaudit");
                getView().setEnable(Boolean.TRUE, "approve");
            }
        } else if (this.isFromRelationGraph()) {
            // 隐藏保存按钮
            getView().setVisible(false, "save");
            getView().setVisible(false, "btn_auditreview");
        } else {
            getView().setVisible(false, "btn_auditreview");
        }

        // Mutex handling runs after the button states have been set above.
        processMutex();
        // 定位上次打开的格子
        getRptPluginCommonLogic().restoreCellSelect(node.getId());

        // 支持审批调整，则下发可编辑
        if (approveAdjust) {
            getView().setVisible(true, "adjustremark");
            if (this.isApproveBill()) {
                // 可调整时单据可编辑，报表锁定时除外
                if (processRejectStatus.getCanAdjust()) {
                    // The key is used exactly as spelled. A missing value or "false" both count as
                    // unlocked.
                    if (getPageCache().get("reoportIsLock") == null || "false".equals(getPageCache().get("reoportIsLock"))) {
                        setItemvisible(true, "save");
                        getView().setEnable(true, "adjustremark", "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                    } else {
                        getView().setEnable(false, "adjustremark", "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                    }
                } else if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)) {
                    setItemvisible(true, "save");
                    getView().setEnable(true, "adjustremark", "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                } else {
                    getView().setEnable(Boolean.FALSE, "adjustremark", "save", "delattachement", "btn_import_data", "btn_export_template", "currency_convert");
                }
            } else {
                getView().setEnable(Boolean.FALSE, "adjustremark");
            }
            // This is placed after the branch above so that unprepared or temp-saved reports
            // always end with the remark disabled.
            if (BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(status)) {
                getView().setEnable(Boolean.FALSE, "adjustremark");
            }
        }

        /* 非中央预算单据、非审批单据、任务可用且报表未在审批中或已完成时，才显示重新计算按钮 */
        boolean reCalcVisible =
                !this.isCentralBill()
                        && !this.isApproveBill()
                        && !BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))
                        && CommonUtils.btnReCalcVisible(getModelId())
                        && !BgTaskStateEnum.UNDERWAY.getNumber().equals(status)
                        && !BgTaskStateEnum.COMPLETED.getNumber().equals(status);

        getView().setVisible(reCalcVisible, "btn_recalc");
        boolean isLockReport = getPageCache().get("lockReportCache") != null;
        // This comes last so that no earlier enable, such as the approval-adjust branch, can
        // reopen save or commit on a locked report. Only the key's presence counts, not its value.
        if (isLockReport) {
            getView().setEnable(Boolean.FALSE, "save", "commit", "currency_convert", "btn_import_data");
        }
    }

    /**
     * 缓存当前节点所属流程的子任务ID
     */
    private void cacheCurrentSubTaskId(TreeNode node) {
        Object data = node.getData();
        // Node data is read as a map. "pi" holds the process id, whose owning task is cached as
        // "subtaskid".
        if (data != null && ((Map<String, Object>) data).get("pi") != null) {
            Long processId = IDUtils.toLong(((Map<String, Object>) data).get("pi"));
            DynamicObject object = QueryServiceHelper.queryOne("eb_taskprocess", "task",
                    new QFilter("id", "=", processId).toArray());
            if (object != null) {
                this.getPageCache().put("subtaskid", object.getString("task"));
            }
        }
    }

    private void cacheCurrentReportId(TreeNode node) {
        // 组织
        String orgId = this.getPageCache().get("current_org");
        // 任务分发
        String taskListIds = this.getPageCache().get("current_taskp");
        Map<String, Object> nodeData = (Map<String, Object>) node.getData();
        // This returns without caching anything when the org, the task list id or the node data is
        // missing.
        if (!StringUtils.isNotEmpty(orgId) || !StringUtils.isNotEmpty(taskListIds)
                || nodeData == null || nodeData.isEmpty())
            return;

        QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(taskListIds));
        DynamicObject tasklist = QueryServiceHelper.queryOne("eb_tasklist",
                "id, year, version, datatype", qFilter.toArray());
        if (tasklist == null) {
            // The task list behind the cached id no longer exists, so the user is asked to reopen
            // the page.
            throw new KDBizException(ResManager.loadKDString("数据已变更，请重新进入页面。", "BgTaskExecutePlugin_92", "epm-eb-formplugin", new Object[0]));
        }
        // 年份
        Long year = tasklist.getLong("year");
        // 版本
        Long version = tasklist.getLong("version");
        // 数据类型
        Long datatype = tasklist.getLong("datatype");
        // 树节点携带的模板id
        Long template = IDUtils.toLong(nodeData.get("ti"));

        QFilter reportProcessFilter = new QFilter("model", "=", getModelId());
        reportProcessFilter.and("entity", "=", IDUtils.toLong(orgId));
        // The report's period is matched against the task list's year.
        reportProcessFilter.and("period", "=", year);
        reportProcessFilter.and("version", "=", version);
        reportProcessFilter.and("datatype", "=", datatype);
        reportProcessFilter.and("template", "=", template);
        DynamicObject report = QueryServiceHelper.queryOne("eb_reportprocess", "id,status",
                reportProcessFilter.toArray());
        if (report != null) {
            this.getPageCache().put("current_report_id", report.getString("id"));
            // 报表状态
            String status = report.getString("status");
            // For a central bill saved as a draft, only the cached status is replaced with
            // TEMPSAVE. The report id stays the real one.
            if (this.isCentralBill()) {
                // 如果是中央预算单据，且单据状态为暂存，则将状态改成暂存
                ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
                if (approveBillInfo != null && approveBillInfo.isCentralBill()
                        && ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus())) {
                    status = BgTaskStateEnum.TEMPSAVE.getNumber();
                }
            }
            this.getPageCache().put("current_report_status", status);
        }
    }

    /**
     * The supervisor view is chosen by the "supervisor" role custom parameter.
     */
    private boolean isSupervisorView() {
        return "supervisor".equals(getView().getFormShowParameter().getCustomParam("role"));
    }

    /**
     * A null builder adds no filter. The supervisor view filters by supervisor, while approval
     * pages and budget forms get no user filter.
     */
    @Override
    public void filterCurrentUser(QFBuilder qb) {
        if (qb == null) {
            return;
        }
        if (isSupervisorView()) {
            // 分管人视图按分管人过滤
            qb.add("entryentity.supervisor", "=", this.getUserId());
        } else if (!this.isApproveBill() && !BudgetFormHelper.isBudgetForm(this.getView())) {
            // 非审批页面添加执行人过滤
            qb.add("executors.fbasedataid_id", "=", this.getUserId());
        }
    }

    /**
     * This passes an empty list with every non-merge toolbar item and every context menu item of
     * the spread.
     */
    private void enableAllReportToolbar() {
        SpreadContainer spreadContainer = new SpreadContainer(getView(), this.getSpreadKey());
        spreadContainer.lockToolbarItems(new ArrayList<>(16), ToolBarItemsEnum.getValuesNoMerge());
        spreadContainer.hideContextMenuItems(new ArrayList<>(16), Arrays.asList(ContextMenuItemsEnum.values()));
    }
}
