package kd.epm.eb.formplugin.reportscheme;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMTask;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,TabSelectListener
        ,BeforeF7SelectListener,AfterF7SelectListener,ClickListener,ItemClickListener,TreeNodeClickListener,IReportBySchemePlugin
        , IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport
        , TreeNodeCheckListener {

    /**
     * Cleared only around the programmatic setValue calls on "orgallchilden" and restored to true
     * immediately after. Code that reads it can then tell those changes apart from user edits.
     */
    private boolean isNeedPropertyChange = true;

    /**
     * 报表操作通用逻辑处理类
     */
    private RptPluginCommonLogic rptPluginCommonLogic=null;

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();

        if ("exit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Unsaved, savable changes trigger a second prompt ("confirmexit"). Otherwise the
                // relation and adjust caches are cleared before closing.
                if (isModified() && canSaveReport()) {
                    showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                            "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "confirmexit");
                } else {
                    removeRelationCache();
                    clearAjdustCache();
                    getView().close();
                }
            }
        } else if ("callback_delete_attachement".equals(callBackId)
                || "callback_delete_cell_attachement".equals(callBackId)) {
            getRptPluginCommonLogic().confirmCallBack(e);
        } else if ("orgcommit".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                doOrgCommit();
            }
        } else if ("repeat_confirm".equals(callBackId)||"confirmSort".equals(callBackId)) {
            repeatConfirmAction(e);
        } else if ("showAllReportProcess".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // Keep this false/set/true order. Nothing between these lines may throw, or the
                // flag stays false.
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", Boolean.valueOf(true));
                isNeedPropertyChange = true;
                putOrgAllChildChkValue(true);
                reBuildTemplateCatalogTreeBySelOrg();
                searchRenderReportList();
            } else {
                isNeedPropertyChange = false;
                getModel().setValue("orgallchilden", Boolean.valueOf(false));
                isNeedPropertyChange = true;
            }
        } else if ("sortInfoConfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes == e.getResult()) {
                // This page-cache flag tells SaveCommand that the save came from this prompt. On
                // No, the commit goes ahead without saving.
                getView().getPageCache().put("isFromItemClickSave", "true");
                new SaveCommand().execute(this);
            } else {
                handleCommit("commit");
            }
        } else if ("saveAdjustActionId".equals(callBackId)) {
            // The adjust-record page opens whatever the answer. Only a non-No answer goes through
            // specialCallBack first, which saves on Yes.
            if (e.getResult().equals(MessageBoxResult.No)) {
                AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
            } else {
                specialCallBack(e, callBackId);
                AdjustRecordHelper.adjudtRecord(this, getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
            }
        }
        // This second chain runs after the first one for every callback. The prompts raised at 63
        // ("confirmexit") and at 361 ("saveTipCallback") are answered here. "saveAdjustActionId"
        // is not listed, so specialCallBack runs only once for it.
        if ("tabSelectedCallback".equals(callBackId) || "confirmexit".equals(callBackId) || "btn_close".equals(callBackId) || "treepanelswitchrpt".equals(callBackId)|| "saveTipCallback".equals(callBackId) || "itemclose".equals(callBackId)|| "tabclose".equals(callBackId)) {
            specialCallBack(e, callBackId);
        } else if (callBackId != null && callBackId.startsWith("viewdimchange_")) {
            getReportProcessPlugin().confirmCallBack(e);
        } else if ("btn_batchunapprove".equals(callBackId)) {
            // Only the presence of the key counts. Any cached value, even an empty one, means
            // local approval.
            boolean isLocalApprove = getPageCache().get("isLocalApprove") != null;
            ApproveOptimization.getInstance().batchUnAuditBills(getView(), e.getResult(), getPluginName(), getAppId(),
                    isLocalApprove);
            this.clickRefresh();
        } else if (callBackId != null && callBackId.startsWith("filter_")) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getReportProcessPlugin().saveReportData();
            } else if (e.getResult().equals(MessageBoxResult.No)) {
                getReportProcessPlugin().setModified(false);
                // The adjust-record cache key is "<pageId>#<report process id>". It must match the
                // key used at 193.
                AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getCurrentReportProcessId());
                getReportProcessPlugin().cacheSpreadManager();
                refreshReport();
            } else {
                // Cancel on a filter prompt leaves the report and the filter untouched.
                return;
            }
            // The suffix marks a filter reset, for example "filter_a$reset" becomes "filter_a".
            // replace strips every occurrence, not only the trailing one.
            if (callBackId.endsWith("$reset")) {
                String $reset = callBackId.replace("$reset", "");
                RptPluginCommonLogic.getInstance(this).refreshReportByFilterValueReset($reset);
            } else {
                RptPluginCommonLogic.getInstance(this).filterClick(callBackId);
            }
        } else if ("unauditReport".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getRptPluginCommonLogic().checkUnApprovePerm();
                Long reportId = getCurrentReportProcessId();
                Long approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
                // Whether an approve bill exists decides the path. Without a bill the report is
                // unaudited locally. With a bill it goes through the workflow unaudit, keyed by
                // the bill.
                boolean existBill = QueryServiceHelper.exists("eb_approvebill", approveBillId);
                if (!existBill) {
                    ApproveBillServiceHelper.unauditReportsForLocal(Collections.singleton(reportId));
                } else {
                    ApproveBillServiceHelper.unauditReportsForWF(Collections.singleton(approveBillId), Collections.singleton(reportId));
                }
                getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "ReportPreparationListPlugin_51", "epm-eb-formplugin", new Object[0]));

                String tabKey = getView().getPageCache().get("current_report_id");
                getRptPluginCommonLogic().closeTab(tabKey);
            }
        } else if ("confirmSave".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                getReportProcessPlugin().saveReportData();
            }

            Long processId = getCurrentReportProcessId();
            Long _approveBillId = ApproveOptimization.getInstance().getApproveId(getView());
            // It holds at most one entry, so the capacity of 16 is only the default sizing.
            Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
            String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
            DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields,
                    new QFilter[]{new QFilter("id", "=", _approveBillId)});
            // A missing bill leaves the map empty, but the check below still runs with the bill
            // id.
            if (bill != null) {
                approveInfos.put(_approveBillId, bill);
            }
            // A one-slot int array is passed as the counter argument.
            ApproveOptimization.getInstance().checkAuditAndShowApprovePage(getView(), new int[1],
                    Collections.singletonList(_approveBillId), Collections.singletonList(processId),
                    approveInfos, "", getPluginName(), getModelId(), false, true);
        }
    }

    /**
     * Yes saves the report and then continues the pending action. No discards the edits and
     * continues. Cancel, or a failed save, stops here, and no switch, close or refresh happens.
     */
    private void specialCallBack(MessageBoxClosedEvent e, String callBackId) {
        boolean needRepeatConfirm = false;
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
            // The pending callback id is handed to FixReportProcess. repeatConfirmAction later
            // dispatches on the prompt's custom value using the same set of ids.
            if(reportProcessPlugin instanceof FixReportProcess){
                ((FixReportProcess)reportProcessPlugin).setRepeatConfirmAction(callBackId);
                ((FixReportProcess)reportProcessPlugin).setNeedCheckRepeatAndComplete(true);
            }
            boolean saveSuccess = getReportProcessPlugin().saveReportData();
            if (saveSuccess) {
                // After a successful save from the commit prompt, the commit is retried. The
                // switch below then refreshes the report.
                if ("saveTipCallback".equals(callBackId)) {
                    handleCommit("commit");
                } else {
                    updateReportStatus();
                    if ("tabSelectedCallback".equals(callBackId)) {
                        tabSelectCallBack(this.getPageCache().get("pendingSwitchTabKey"));
                    }
                }
            } else {
                needRepeatConfirm = true;
            }
        } else if (e.getResult().equals(MessageBoxResult.No)) {
            getReportProcessPlugin().setModified(false);
            AdjustRecordCacheHelper.clearCache(getView().getPageId() + "#" + getCurrentReportProcessId());
            getReportProcessPlugin().cacheSpreadManager();
        } else {
            if ("tabSelectedCallback".equals(callBackId)) {
                RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
                String statusTabControlKey = rptPluginCommonLogic.getStatusTabControlKey();
                String cachedLastActiveTab = rptPluginCommonLogic.getCachedLastActiveTab();
                String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey");
                // 当报表编辑未保存时，禁止切换报表，此时走到逻辑会恢复切换前的报表编辑页签，需要重置阻止切换报表的标识
                if(StringUtils.isNotEmpty(pendingSwitchTabKey) && !pendingSwitchTabKey.equals(cachedLastActiveTab)){
                    this.getPageCache().put("isNeedTabSelect", "false");
                }
                rptPluginCommonLogic.focusStatusTab(statusTabControlKey, cachedLastActiveTab);
                rptPluginCommonLogic.statusTabSelected(statusTabControlKey, cachedLastActiveTab);
            }
            needRepeatConfirm = true;
        }
        // Set when the save failed or the user cancelled, so the pending action below is skipped.
        if(needRepeatConfirm){
            return;
        }
        switch (callBackId){
            case "tabSelectedCallback":
                fireReportTabSelectedEvent(this.getPageCache().get("pendingSwitchTabKey"));
                break;
            case "confirmexit":
                removeRelationCache();
                getView().close();
                break;
			case "btn_close":
                btnCloseConfirm();
                break;
			case "treepanelswitchrpt":
                treePanelSwitchRptConfirm();
                break;
            case "saveTipCallback":
                refreshReport();
                break;
            case "itemclose":
                itemCloseConfirm();
                break;
            case "tabclose":
                tabCloseConfirm();
                break;
            default:
                break;
        }
    }

    private void repeatConfirmAction(MessageBoxClosedEvent e){
        String repeatConfirmAction = e.getCustomVaule();
        AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
        // Turns off the spread refresh before delegating, so the tree-panel switch does not redraw
        // a report that is being left.
        if("treepanelswitchrpt".equals(repeatConfirmAction) && reportProcessPlugin instanceof FixReportProcess){
            ((FixReportProcess)reportProcessPlugin).setNeedRefreshSpread(false);
        }
        getReportProcessPlugin().confirmCallBack(e);
        // The flag is true when the user chose Cancel. Every case below acts only when it is
        // false, except the tab case, which restores the previous tab.
        boolean result = e.getResult().getValue() == MessageBoxResult.Cancel.getValue();
        if (StringUtils.isNotEmpty(repeatConfirmAction)) {
            switch (repeatConfirmAction) {
                case "tabSelectedCallback":
                    String pendingSwitchTabKey = this.getPageCache().get("pendingSwitchTabKey");
                    if (!result) {
                        updateReportStatus();
                        tabSelectCallBack(pendingSwitchTabKey);
                        fireReportTabSelectedEvent(pendingSwitchTabKey);
                    } else {
                        RptPluginCommonLogic rptPluginCommonLogic = getRptPluginCommonLogic();
                        String statusTabControlKey = rptPluginCommonLogic.getStatusTabControlKey();
                        String cachedLastActiveTab = rptPluginCommonLogic.getCachedLastActiveTab();
                        if (StringUtils.isNotEmpty(pendingSwitchTabKey) && !pendingSwitchTabKey.equals(cachedLastActiveTab)) {
                            this.getPageCache().put("isNeedTabSelect", "false");
                        }
                        rptPluginCommonLogic.focusStatusTab(statusTabControlKey, cachedLastActiveTab);
                        rptPluginCommonLogic.statusTabSelected(statusTabControlKey, cachedLastActiveTab);
                    }
                    break;
                case "confirmexit":
                    if (!result) {
                        updateReportStatus();
                        removeRelationCache();
                        getView().close();
                    }
                    break;
                case "btn_close":
                    if (!result) {
                        updateReportStatus();
                        btnCloseConfirm();
                    }
                    break;
                case "treepanelswitchrpt":
                    if (!result) {
                        updateReportStatus();
                        treePanelSwitchRptConfirm();
                    }
                    break;
                case "saveTipCallback":
                    if (!result) {
                        handleCommit("commit");
                        refreshReport();
                    }
                    break;
                case "itemclose":
                    if (!result) {
                        updateReportStatus();
                        itemCloseConfirm();
                    }
                    break;
                case "tabclose":
                    if (!result) {
                        updateReportStatus();
                        tabCloseConfirm();
                    }
                    break;
                default:break;
            }
        }
    }

    private void tabSelectCallBack(String tabKey){
        // An empty key does nothing, so the tab manager is not pointed at a missing tab.
        if(StringUtils.isNotEmpty(tabKey)){
            getRptPluginCommonLogic().getTabManager().searchTab(tabKey);
            getRptPluginCommonLogic().getTabManager().setSelectTabInfo(tabKey);
            getRptPluginCommonLogic().updateReportTabStatus();
        }
    }

    private void btnCloseConfirm(){
        // Raises the reporttab "closeTab" event for the report currently open.
        customEvent(new CustomEventArgs(this, "reporttab", "closeTab", getView().getPageCache().get("current_report_id")));
    }

    private void tabCloseConfirm(){
        // The map is expected to be serialized with the keys "key", "eventName" and "eventArgs".
        // When nothing is cached, closing does nothing.
        String eventMap = getPageCache().get("eventMap");
        if (StringUtils.isNotEmpty(eventMap)) {
            Map<String, String> eventArgs = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(eventMap);
            CustomEventArgs customEventArgs = new CustomEventArgs(getView(),
                    eventArgs.get("key"),
                    eventArgs.get("eventName"),
                    eventArgs.get("eventArgs"));
            getRptPluginCommonLogic().tabCustomEvent(customEventArgs);
        }
    }

    private void treePanelSwitchRptConfirm(){
        if (isCentralBill()) {
            getView().close();
        } else {
            switchShowLeftPanel(true);
        }
    }

    private void itemCloseConfirm(){
        String tabKey = this.getPageCache().get("pendingSwitchTabKey");
        getRptPluginCommonLogic().closeTab(tabKey);
        // The mutex lock is released only after the tab is closed, using the key cached in
        // "eb_rpt_mutexkey".
        if (isNeedMutexLock()) {
            getAppCacheMutexRequestService().releaseMutexLock(getPageCache().get("eb_rpt_mutexkey"), true);
        }
        selectRow();
        // Drops the cached sort info so it is not reused for another report.
        getView().getPageCache().remove(getSortInfoKey());
        closeDimDetailChildView();
        removeRelationCache();
        clearAjdustCache();
    }

    private void handleCommit(String commit) {
        handleCommit(commit, false);
    }

    /**
     * There are three paths. Unsaved changes produce a save prompt that resumes the commit from
     * specialCallBack. A report opened from the processed page only gets its reject status reset.
     * Otherwise the commit task runs.
     */
    private void handleCommit(String commit, boolean notCheckExamine) {
        if (isModified() && canSaveReport()) {
            showConfirmWithCancel(
                    ResManager.loadKDString("数据已经发生变化,确定保存当前报表？", "BgTaskExecutePlugin_0", "epm-eb-formplugin", new Object[0]),
                    "saveTipCallback");
        } else if (isFromHasDealPage()) {
            // Hides the commit button and shows cancelcommit, because the report now counts as
            // committed.
            ApproveUtils.getInstance().updateRejectStatusByProcessId(getCurrentReportProcessId(), getApproveBillId());
            getView().setVisible(false, new String[] { "commit" });
            getView().setVisible(true, new String[] { "cancelcommit" });
        } else if("needCheckMetricNotNull".equals(commit)){
            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
            CommitCommandBGMTask bgmTask;
            if("batchCommit".equals(getPageCache().get("submitType"))){
                bgmTask = getCommitPlugin("batch_commit");
            }else{
                bgmTask = getCommitPlugin("commit");
            }
            bgmTask.setNotCheckExamine(notCheckExamine);
            bgmTask.execute(this);
        } else {
            // "needCheckMetricNotNull" is set only while the commit task executes and is removed
            // right after it returns.
            getPageCache().put("submitType", "commit");
            updateReportStatus();
            getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
            CommitCommandBGMTask bgmTask = getCommitPlugin("commit");
            bgmTask.setNotCheckExamine(notCheckExamine);
            bgmTask.execute(this);
            getView().getFormShowParameter().getCustomParams().remove("needCheckMetricNotNull");
        }
    }

    private void fireReportTabSelectedEvent(String tabKey) {
        // Builds a selection event for "reporttab" and routes it through tabSelected, so a resumed
        // switch follows the same path as a user click.
        TabSelectEvent event = new TabSelectEvent(getView().getControl("reporttab"), tabKey);
        this.tabSelected(event);
    }


}
