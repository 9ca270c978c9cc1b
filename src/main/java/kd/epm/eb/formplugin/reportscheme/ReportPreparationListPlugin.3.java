package kd.epm.eb.formplugin.reportscheme;

import java.util.Collections;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for report preparation. Its tab handler treats the org and template tabs as list
 * views. Report tabs load a report and then rebuild the toolbar state from the report status, the
 * approval bill and how the page was opened.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin
        implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
        ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport,
        TreeNodeCheckListener {

    /**
     * Checked on each report switch: "btn_expandall" is shown only when this is a
     * DynamicReportProcess.
     */
    protected AbstractReportPlugin abstractReportPlugin = null;
    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);


    /**
     * Toolbar keys hidden in the approval bill view when the bill status is "C" or "A". Unlike the
     * other set, this one hides commit and cancel commit.
     */
    private static final String[] BTNKEY_STATUS_NOTREJECT = {"commit", "approved",
            "cancelcommit", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "delattachement"};
    /**
     * Toolbar keys hidden for every other bill status. Unlike the first set, this one hides
     * examine check and currency convert.
     */
    private static final String[] BTNKEY_STATUS_REJECT = {"approved", "examine_check", "currency_convert",
            "addrow", "drillthrough", "btn_import_data", "btn_export_template", "delattachement"};

    /**
     * 是否需要进入tabSelected方法
     */
    private boolean isNeedTabSelect = true;


    /**
     * 标签页切换事件 1.模板标签页不需要设置领用主体树 2.报表标签页需要设置领用主体树并加载报表数据
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Skips the event when the field is false or the page cache holds "false". The cache key
        // is removed on every skip, so a cached "false" suppresses only one tab event.
        if (!isNeedTabSelect || "false".equals(this.getPageCache().get("isNeedTabSelect"))) {
            this.getPageCache().remove("isNeedTabSelect");
            return;
        }
        String tabKey = tabSelectEvent.getTabKey();

        //修改导出按钮状态
        this.setExportBtnEnableByNodeId(this.getFocusNodeId());

        if ("orgtab".equals(tabKey) || "templatetab".equals(tabKey)) {
            // 如果切换模板，需要把缓存中模板id设为空
            SplitContainer splitContainer = this.getControl("splitcontainerap");
            if ("templatetab".equals(tabKey)) {
                splitContainer.hidePanel(SplitDirection.left, true);
                // Clears the cached template entity ids so the template list is not filtered by an
                // earlier selection.
                this.getPageCache().put("templateEntityIds", "");

                // 提交范围按钮状态
                ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), true);
                this.getView().setVisible(false, "btn_exportbyorg");
            } else {
                splitContainer.hidePanel(SplitDirection.left, false);
                // 当切换tab时（报表、模板组织）,根据提交范围选中
                if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
                    ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", false, false, null);
                    // 提交范围按钮状态
                    ReportSubmitRangeController.getInstance().orgCommitEnable(this.getView(), false);
                }
                this.getView().setVisible(true, "btn_exportbyorg");
            }
            //清空全选状态
            this.getPageCache().put("totalSelect", "");

            //模板也需要分页，每次切换tab需要将分页的缓存信息删除
            this.getPageCache().put("currentPageIndex", "");
            // The template tree is built at most once per page, and only while its node cache is
            // empty. "hasBuildTemplateTree" marks that it was built. Both branches then reload the
            // list from the first page, because the page index was cleared above.
            if ("templatetab".equals(tabKey) && this.getTemplateTreeNodesCacheMap().size() == 0) {
                String hasBuildTemplateTree = this.getPageCache().get("hasBuildTemplateTree");
                if (StringUtils.isBlank(hasBuildTemplateTree)) {
                    buildLeftTree();
                    this.getPageCache().put("hasBuildTemplateTree", "true");
                }
                // 如果切换模板，需要刷新到第一页
                searchRenderReportList();
            } else {
                // 如果切换模板，需要刷新到第一页
                searchRenderReportList();
            }
            // Org and template tabs stop here. The report logic below only runs for tabs of the
            // "reporttab" container.
            return;
        }

        // 报表切换
        if (tabKey != null && ("reporttab").equals(((Tab) tabSelectEvent.getSource()).getKey())) {
            // With unsaved, savable edits nothing switches yet. The target key is kept in
            // "pendingSwitchTabKey" and "tabSelectedCallback" finishes the switch after the user
            // answers.
            if (isModified() && canSaveReport()) {
                this.getPageCache().put("pendingSwitchTabKey", tabKey);
                showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]), "tabSelectedCallback");
            } else {
                // Every toolbar button is reset to enabled and visible first. Each rule below only
                // hides or disables, so the last matching rule wins. Moving a rule above this
                // reset would undo it.
                getView().setEnable(true, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "approve");
                getView().setVisible(true, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "approve");
                getView().setVisible(false, "adjustremark");//避免切换报表时依然显示调整说明
                // Stores the cell selection of the tab being left before the selection changes.
                // restoreCellSelect brings it back when that tab is selected again.
                TabInfo prevSelectedTab = getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
                if (prevSelectedTab != null) {
                    getRptPluginCommonLogic().cacheLastSelectCell(prevSelectedTab.getTabKey());
                }
                getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
                getRptPluginCommonLogic().cacheTabManager();

                getRptPluginCommonLogic().cacheLastActiveTab(tabKey);
                // 取出与TabInfo对应的报表id
                TabInfo tabInfo = getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
                if (tabInfo != null) {

                    // 切换报表时，缓存当前审批单
                    Object centralBillObj = tabInfo.getUserObject(CentralOptimization.CENTRAL_BILL);
                    if (centralBillObj != null) {
                        cacheApproveBillId(ConvertUtils.toLong(centralBillObj));
                    }

                    Object reportProcessObj = tabInfo.getUserObject("reportProcess");
                    if (reportProcessObj instanceof ReportProcess) {

                        ReportProcess reportProcess = (ReportProcess) reportProcessObj;
                        // 报表状态
                        String reportProcessStatus = reportProcess.getStatus();
                        // The stored status is reloaded because the one held in the tab can be
                        // stale. The in-memory status is kept only when the record is not found.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(reportProcess.getId(), "eb_reportprocess", "status");
                        if(dynamicObject != null){
                            reportProcessStatus = dynamicObject.getString("status");
                        }
                        ApproveBillInfo approveBillInfo = getApproveBillInfo(); // 当前审批单
                        // 切换时，判断该报表是否纳入审批，如果纳入审批单，则按审批单处理
                        boolean isCentralBill = notEmpty(approveBillInfo) && approveBillInfo.isCentralBill();
                        // When an approval bill exists, its report status replaces the process
                        // status. Central bills are then mapped once more by switch4SubmitBill.
                        reportProcessStatus = isEmpty(approveBillInfo) ? reportProcessStatus : approveBillInfo.getStatus4Rpt();
                        if (isCentralBill) {
                            reportProcess.setApproveBillId(approveBillInfo.getBillId());
                            // 切换报表时，依据审批单状态，设置报表状态
                            reportProcessStatus = switch4SubmitBill(reportProcessStatus, reportProcess.getId());
                        }
                        Long schemeAssignId = getCurrentSchemeAssignId();
                        Long schemeOrgViewId = getSchemeOrgViewId();
                        Long schemeId = getSchemeId();
                        // Reports opened from a hyperlink are always read-only. They use the
                        // scheme, assignment and org view ids from the hyperlink quote. The
                        // current ids are kept when no quote is found.
                        if (isFromHyperLink(reportProcess.getId())) {
                            reportProcessStatus = BgTaskStateEnum.READONLY.getNumber();

                            ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(reportProcess.getId());
                            if (hyperLinkQuote != null) {
                                schemeAssignId = hyperLinkQuote.getSourceId2();
                                schemeOrgViewId = hyperLinkQuote.getSourceId3();
                                schemeId = hyperLinkQuote.getSourceId();
                            }
                        }


                        getRptPluginCommonLogic().setAppId();
                        // The mutex key must be cached before processMutex takes the lock.
                        cacheMutexKey(reportProcess);
                        // 报表状态
                        getPageCache().put("current_report_status",reportProcessStatus);
                        // 取锁
                        processMutex();
                        // 缓存组织方案
                        getPageCache().put("CURRENT_ORG_VIEW", String.valueOf(schemeOrgViewId));
                        getPageCache().put("current_processid", String.valueOf(schemeAssignId));
                        String approveBillStatus = BgTaskExecuteHelper.getBillStatus(reportProcess.getId(), getApproveBillId());
                        // The flag counts only when a bill status exists and is not SAVE.
                        // Otherwise null is stored, so the cache holds "true" or nothing.
                        boolean inProcessApproveBill = !StringUtil.isEmptyString(approveBillStatus) && !ApproveBillStatus.SAVE.getNumber().equals(approveBillStatus);
                        getPageCache().put("inProcessApproveBill", inProcessApproveBill ? "true" : null);
                        // The quote is built after the hyperlink override, so a linked report
                        // loads with the source scheme ids.
                        reportProcess.setProcessQuote(new ReportProcessQuote(ProcessTypeEnum.REPORT, reportProcess.getId(), schemeId, schemeAssignId, schemeOrgViewId));
                        try {
                            this.getView().setVisible(true, "flexpanelap9", "flexpanelap10"); // 版本对比 & 调整记录
                            getRptPluginCommonLogic().loadReport(reportProcess);
                            new VersionConstrastHelper().tabSelected(this, getReportProcessPlugin());
                            // 调整记录
                            AdjustRecordHelper.tabSelected(this, getReportProcessPlugin());
                        } catch (KDBizException ex) {
                            // When loading fails, the version-compare and adjust-record panels are
                            // hidden again. The return also skips all the button rules, the
                            // parent-page reset and the designer refresh at the end.
                            this.getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                            this.getView().showErrorNotification(ex.getMessage());
                            return;
                        }

                        // 右键菜单
                        getRptPluginCommonLogic().addContextMenuItems();
                        Long modelId = this.getModelId();
                        // The report id is read back from the page cache, not from the
                        // ReportProcess object.
                        Long reportProcessId = IDUtils.toLong(this.getPageCache().get("current_report_id"));
                        ApproveBillExistInfo existApproveBillInfo = BgTaskExecuteHelper.getExistApproveBillInfo(reportProcessId, approveBillInfo);
                        getRptPluginCommonLogic().workFlowStatusChangedRpt_new(existApproveBillInfo);


                        // 上级实体审批中时禁用保存
                        if (ApproveOptimization.getInstance().isParentEntityInApprove(getView(), getTemplateId(), modelId)) {
                            getView().setEnable(false, "save");
                        }
                        getView().setVisible(BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus) || BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcessStatus), "btn_approveopinion");// 审批意见

                        // The attachment button stays usable when the status check passes or a
                        // template attachment already exists.
                        boolean bnt_attachement_enable = checkReportProcessStatus() || getReportProcessPlugin().getAttachementPk(modelId, reportProcess.getId(), getReportProcessPlugin().getPageMembersKey(), AttachementTypeEnum.TEMPLATE.getValue()) != null;
                        getView().setEnable(bnt_attachement_enable, "btn_attachement");

                        if (BgTaskStateEnum.READONLY.getNumber().equals(reportProcessStatus)) {
                            getView().setVisible(false, "commit", "btn_import_data");
                            getView().setEnable(false, "save", "currency_convert");
                        }
                        // A single-report lock restricts the buttons the same way as READONLY, but
                        // leaves commit visible.
                        if (isRptReadonly()) {//单表锁单
                            getView().setVisible(false, "btn_import_data");
                            getView().setEnable(false, "save", "currency_convert");
                        }
                        BgTaskExecuteHelper.hideExamineBtn(this.getView(), modelId);

                        // 全部展开
                        getView().setVisible(abstractReportPlugin instanceof DynamicReportProcess, "btn_expandall");


                        // Only one branch applies. Approval bill, relation graph, hyperlink and
                        // plain opening are checked in that order. Only the relation graph hides
                        // the whole toolbar.
                        boolean isApproveBill = getRptPluginCommonLogic().isApproveBill(); // 审批单
                        if (isApproveBill) {
                            getView().setVisible(false, new String[]{"btn_auditreview"}); // 隐藏审阅按钮
                        } else if (isFromRelationGraph()) {
                            getView().setVisible(false, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "btn_auditreview");
                            getView().setVisible(false, new String[]{"approve"});
                        } else if (isFromHyperLink(reportProcess.getId())) {
                            getView().setEnable(false, "save", "commit", "cancelcommit", "approved", "examine_check", "currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "btn_attachement", "delattachement", "approve");
                            getView().setVisible(false, new String[]{"btn_auditreview"});
                        } else {
                            getView().setVisible(false, new String[]{"btn_auditreview"});
                        }

                        boolean approveAdjust = CommonUtils.approveAdjust(modelId);
                        Long approveBillId = reportProcess.getApproveBillId();
                        if (!isFromRelationGraph()) {
                            boolean fromWfApp = ApproveUtils.getInstance().isFromWfApp(this.getView());
                            //同意、拒绝等按钮
                            if (isApproveBill) {// 调整说明、同意、拒绝、审批人意见是否显示
                                Long approveBill = approveBillId;
                                // A bill id of null or 0 means the report has none of its own. The
                                // bill id of the view is used instead.
                                if (approveBill == null || approveBill == 0L) {
                                    approveBill = ApproveOptimization.getInstance().getApproveId(getView());
                                }
                                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", new QFilter[]{new QFilter("id", "=", approveBill)});
                                if (bill != null) {
                                    String billStatus = bill.getString("billstatus");
                                    if (StringUtils.equals(billStatus, "C") || StringUtils.equals(billStatus, "A")) {
                                        getView().setVisible(false, BTNKEY_STATUS_NOTREJECT);
                                    } else {
                                        getView().setVisible(false, BTNKEY_STATUS_REJECT);
                                    }
                                }
                                if (fromWfApp) {
                                    getView().setVisible(false, new String[]{"cancelcommit"});
                                }
                            }

                            // Non-null when an approval bill exists, because an empty RejectStatus
                            // is substituted.
                            RejectStatus processRejectStatus;
                            //判定是否存在审批单
                            if (approveBillInfo != null) {
                                processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillInfo);
                                if (processRejectStatus == null) {
                                    processRejectStatus = new RejectStatus();
                                }

                                // Commit comes back when no bill exists or the bill was rejected,
                                // even if an earlier rule hid it.
                                if (ApproveBillExistInfo.EMPTY == existApproveBillInfo ||
                                        ApproveBillExistInfo.REJECT == existApproveBillInfo) {
                                    getView().setVisible(true, "commit");
                                }
                            } else {
                                processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcess.getId(), approveBillId);
                            }


                            // 报表可以编辑 并且需要可以平进 可以保存
                            if (processRejectStatus.getCanEdit() && approveAdjust) {
                                getView().setEnable(true, "save", "delattachement");
                                getView().setVisible(true, "save");
                                getView().setEnable(true, "adjustremark");
                                getView().setVisible(true, "adjustremark");
                                getView().setEnable(true, "btn_attachement");

                                //穿透过来以及单表加锁状态下需排除
                                if (isFromHyperLink(reportProcess.getId()) || isRptReadonly()) {
                                    getView().setEnable(false, "save");
                                }
                            }

                            // 调整说明 需要可以平进 可以保存
                            if (approveAdjust) {
                                getView().setVisible(true, "adjustremark");
                                if (processRejectStatus.getCanAdjust()) { // 可以调整 调整说明可以编辑
                                    // Any cached value other than null or "false" counts as
                                    // locked.
                                    if (getPageCache().get("reoportIsLock") != null && !"false".equals(getPageCache().get("reoportIsLock"))) {
                                        getView().setEnable(false, "adjustremark");
                                    } else {
                                        getView().setEnable(true, "adjustremark");
                                    }
                                } else if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(reportProcessStatus)) {
                                    getView().setEnable(true, "adjustremark"); // 未完成的特殊处理
                                } else {
                                    getView().setEnable(false, "adjustremark");
                                }

                                // Unprepared and temp-saved reports always get a read-only adjust
                                // remark. This check must stay after the branches above so it
                                // overrides them.
                                if (BgTaskStateEnum.UNPREPARED.getNumber().equals(reportProcessStatus) || BgTaskStateEnum.TEMPSAVE.getNumber().equals(reportProcessStatus)) {
                                    getView().setEnable(false, "adjustremark");
                                }
                            }

                            // A report rejected back to the current handler or the submit node
                            // hides cancel commit, and shows commit at the submit node. This needs
                            // parameter BG034. It is skipped when opened from the workflow app,
                            // unless that opening came from the handled page.
                            if (!(fromWfApp && !isFromHasDealPage()) && processRejectStatus.isRejectOnReport() && (processRejectStatus.isReportCurDeal() || processRejectStatus.isSubmitNode()) && ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG034)) {
                                if (processRejectStatus.isSubmitNode()) {
                                    getView().setVisible(true, "commit");
                                }
                                getView().setVisible(false, new String[]{"cancelcommit"});
                            }

                            if (isFromHasDealPage()) {
                                getView().setVisible(false, new String[]{"btn_approve"});
                            }

                            // Approve is shown only to auditors who are not at the submit node,
                            // and never when opened from the workflow app.
                            getView().setVisible((!fromWfApp) && processRejectStatus.isAuditor() && !processRejectStatus.isSubmitNode(), new String[]{"approve"});

                            // 如果当前审批单状态为“已完成”，那么显示“同意”按钮，但不可用
                            if (fromWfApp || existApproveBillInfo != ApproveBillExistInfo.COMPLETED) {
                                getView().setVisible(false, new String[]{"unaudit"});
                                getView().setEnable(true, new String[]{"approve"});
                            } else {
                                getView().setVisible(true, new String[]{"approve"});
                                getView().setEnable(false, new String[]{"approve"});
                                getView().setVisible(true, new String[]{"unaudit"});
                            }

                            log.info("ReportPreparationListPlugin_rejectStatus: " + processRejectStatus);
                        }

                        if (getRptPluginCommonLogic().isInProcessApproveBill()) {
                            ApproveUtils.getInstance().saveCurApproveBillReadRecord(approveBillId, reportProcess.getId());
                        }
                        getRptPluginCommonLogic().restoreCellSelect(tabKey);
                        getView().setVisible(false, "unlock");
                        setWeaveVisible();
                        if (StringUtils.isNotBlank(approveBillStatus)) {
                            // Import and template export are hidden for bill status "B" or "E",
                            // ignoring case. A blank status leaves them unchanged.
                            boolean btnVisible = !"B".equalsIgnoreCase(approveBillStatus)
                                    && !"E".equalsIgnoreCase(approveBillStatus);
                            this.getView().setVisible(btnVisible, "btn_import_data", "btn_export_template");
                        }
                        // 从预算执行视图-跳转到报表录入，隐藏导入按钮
                        if ("applyViewRelBudgetReport".equals(this.getView().getFormShowParameter().getCustomParam("openSourceParam"))) {
                            this.getView().setVisible(false, "btn_import_data", "btn_export_template");
                        }

                        // 审批流报表不允许录入和导入
                        if (isCentralBill()) {
                            this.getView().setVisible(false, "btn_import_data", "btn_export_template");
                            if (approveBillInfo != null && ApproveBillStatus.REJECT.getNumber().equals(approveBillInfo.getBillStatus())) {
                                this.getView().setVisible(false, new String[]{"approve"});
                            }
                        } else if (isFromHyperLink(reportProcess.getId())) { //从超链接打开时隐藏导入和审批按钮
                            this.getView().setVisible(false, "btn_import_data");
                            this.getView().setVisible(false, new String[]{"approve"});
                            this.getView().setVisible(false, new String[]{"unaudit"});
                            if (approveAdjust) {
                                this.getView().setEnable(false, "adjustremark");
                                this.getView().setVisible(true, "adjustremark");
                            }
                        }

                        // 重新计算
                        boolean reCalcVisible = !isCentralBill && !isApproveBill &&
                                !ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId()) &&
                                CommonUtils.btnReCalcVisible(getModelId()) &&
                                !BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus) &&
                                !BgTaskStateEnum.COMPLETED.getNumber().equals(reportProcessStatus);
                        this.getView().setVisible(reCalcVisible, "btn_recalc");
                        // Runs after all other button rules so the mutex lock has the final say.
                        lockItem4MutexLock();
                    }
                }
                // Runs on the direct-switch path even when no TabInfo was found for the key.
                setParentPageItemVisible(false);
            }
            // Runs on both paths, including the pending-save one. If a float designer is open for
            // another process, it is reopened for the current report.
            String json = this.getPageCache().get("currentFloatId");
            if (StringUtils.isNotEmpty(json)
                    && !this.getReportProcessPlugin().getProcessId().toString().equals(json)) {
                this.showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
            }
        }
    }
}
