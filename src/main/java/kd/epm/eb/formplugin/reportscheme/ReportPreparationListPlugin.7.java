package kd.epm.eb.formplugin.reportscheme;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.enums.ExamineExecTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.approveBill.CommitExaminCheck;
import kd.epm.eb.formplugin.approveBill.MetricNotNullCheck;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.command.SaveCommand;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin for the report preparation page. It routes toolbar clicks to commit, approval,
 * export, attachment and tab handling, and passes unknown keys to the open report's plugin.
 */
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin,
        IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // This message is built on every click but is used only by "save" and "currency_convert".
        String curPageProcessErrorMsg = ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25",
                "epm-eb-formplugin", new Object[0]);

        switch(itemKey) {
        case "btn_refresh":
            refreshReportList();
            break;
        case "btn_batchcommit":
            // A closed or disabled scheme blocks batch commit before any selection is read.
            if (ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())) {//判断当前方案是否被禁用或者关闭
                this.getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            String sourceFrom = this.getPageCache().get("sourceFrom");
            // For the "excel" source, the grid selection, the 100-organization limit and the
            // unprepared prompt are all skipped, and the single-organization commit runs directly.
            if (!StringUtils.equals("excel", sourceFrom)) {
                MyEntryGridControl control = (MyEntryGridControl) getControl("billlist_entity");
                int[] selectRowsIndex = control.getSelectRows();
                if (selectRowsIndex.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Map<Long, Set<Long>> entityReportProcessMap = new HashMap<>(16);
                boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(this.getModelId(), UserUtils.getUserId());
                boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(this.getModelId());
                // The unprepared-report prompt runs only when the user has not chosen "do not
                // prompt again" and the model's setting for it is on. Otherwise rptTemps stays
                // empty, hasUnPrepared is false, and the commit goes ahead without a prompt.
                boolean needCheckPrepared = !noAgainPrompt && isUnWeaveReportConfirm;
                List<ApproveBillRptTemp> rptTemps = new ArrayList<>();
                for (int selectRow : control.getSelectRows()) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", selectRow);
                    // Rows for which the model returns no entity are skipped. They add nothing to
                    // the map or to rptTemps.
                    if (entryRowEntity != null) {
                        long entityId = entryRowEntity.getLong("process.entity.id");
                        long reportProcessId = entryRowEntity.getLong("process.id");
                        if (needCheckPrepared) {
                            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                            approveBillRptTemp.setTempName(entryRowEntity.getString("process.template.name"));
                            approveBillRptTemp.setStatus(entryRowEntity.getString("process.status"));
                            approveBillRptTemp.setRptId(reportProcessId);
                            approveBillRptTemp.setOrgId(entityId);
                            rptTemps.add(approveBillRptTemp);
                        }
                        // Selected rows are grouped by organization, so the map size is the number
                        // of distinct organizations in the selection. Duplicate report ids under
                        // one organization collapse into its set.
                        Set<Long> reportProcessIds = entityReportProcessMap.computeIfAbsent(entityId, t -> new HashSet<>(16));
                        reportProcessIds.add(reportProcessId);
                    }
                }
                // The limit counts distinct organizations, not reports. 500 reports under 3
                // organizations pass, while 101 organizations with one report each are refused.
                // The check runs before updateRptInfos, so an oversized selection never reaches
                // it.
                if (entityReportProcessMap.size() > 100) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("不能同时提交超过100个组织的报表，请重新选择提交组织范围。", "", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (needCheckPrepared) {
                    // This call must stay before the UNPREPARED test below, which reads the status
                    // held in each temp after this call.
                    ApproveBillUtil.updateRptInfos(rptTemps);
                }
                boolean hasUnPrepared = rptTemps.stream().anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
                // The callback id carries the same single-or-multi organization split that the
                // no-prompt path makes below. After the confirm closes, the right kind of commit
                // can then be resumed.
                String closeCallBackId = entityReportProcessMap.size() > 1 ? "batchcommit_multi_notpromptconfirm" : "batchcommit_notpromptconfirm";
                if (hasUnPrepared) {
                    List<ApproveBillRptTemp> unPreparedList =
                            rptTemps.stream().filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus())).collect(Collectors.toList());
                    // Only the unprepared rows are listed. The commit does not continue here; it
                    // is left to the close callback named by closeCallBackId.
                    CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(), "eb_notprompt_confirm", this, "",
                            closeCallBackId, this.getModelId(), IDUtils.toLong(this.getOrgViewId()));
                    return;
                } else {
                    if (entityReportProcessMap.size() > 1) {
                        doMultiOrgCommit(entityReportProcessMap);
                    } else {
                        doSingleOrgListCommit(itemKey);
                    }
                }
            } else {
                doSingleOrgListCommit(itemKey);
            }
            break;
        case "examinecheck_inlist":
            getCommitPlugin(itemKey).execute(this);
            break;
        case "btn_batchopen":
            //批量打开多选的
            String totalSelect = this.getPageCache().get("totalSelect");
            List<Long> processIds = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(totalSelect)) {
                Set<Long> total = SerializationUtils.deSerializeFromBase64(totalSelect);
                DynamicObjectCollection entryRowList = this.getModel().getEntryEntity("billlist_entity");

                // processIds follows the grid's row order, not the cached set's order. Ids in the
                // cache that are not in the grid are dropped. The loop stops as soon as it holds
                // as many ids as the cache.
                for (Iterator iterator = entryRowList.iterator(); iterator.hasNext(); ) {
                    DynamicObject entryObj = (DynamicObject) iterator.next();
                    Long processId = entryObj.getLong("process.id");
                    if (total.contains(processId)) {
                        processIds.add(processId);
                        if (processIds.size() >= total.size()) {
                            break;
                        }
                    }
                }
            }
            // This also covers a missing "totalSelect" entry and a cache whose ids match no grid
            // row.
            if (processIds.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表", "CommitCommand_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //缓存当前方案
            this.getPageCache().put("current_taskp", String.valueOf(this.getSchemeId()));
            this.getRptPluginCommonLogic().batchOpenReports(processIds, this.getOrgViewId());
            break;
        case "refresh":
            //清除关联搜索缓存
            this.removeRelationCache();
             this.removeExamineRemarkColCache();
            TabInfo tabInfo = this.getRptPluginCommonLogic().getTabManager().getSelectedTabInfo();
            if (tabInfo != null) {
                this.getRptPluginCommonLogic().updateReportTabStatus();
                this.fireReportTabSelectedEvent(tabInfo.getTabKey());
                if (this.getRptPluginCommonLogic().isApproveBill()){
                    List<String> cacheAuditList = this.getRptPluginCommonLogic().getCacheAuditList();
                    if (cacheAuditList != null && cacheAuditList.contains(getPageCache().get("current_report_id"))) {
                        this.getView().setVisible(true, new String[]{"save"});
                    }

                }
            }
            String json = getPageCache().get("currentFloatId");
            if (StringUtils.isNotEmpty(json)) {
                showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
            }

            // Cell styles cached for the current report are re-applied after the refresh. Nothing
            // is applied when the key is absent or the list is empty.
            if (getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
                List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(
                        getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
                if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                    this.getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }

            break;
        case "commit":
            //校验方案是否禁用或关闭
            if(ReportHelper.isRptSchemeClosed(getCurrentSchemeAssignId())){
                this.getView().showErrorNotification(ResManager.loadKDString("该方案已禁用或关闭，无法进行此操作。", "ReportPreparationListPlugin_41",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            // When this check returns true, the page is refreshed and the commit stops here.
            if(ApproveOptimization.getInstance().checkSelectRowType(this.getView(), false)){
                //刷新页面
                clickRefresh();
                break;
            }
            // 校验权限
            this.getRptPluginCommonLogic().checkPerm();

            //数据顺序改变时先确认是否保存报表
            String sortInfo = getView().getPageCache().get(getSortInfoKey());
            // A pending sort change means the row order differs from what is saved. The commit
            // then waits for the "sortInfoConfirm" answer instead of running now.
            if (StringUtils.isNotEmpty(sortInfo)) {
                this.getView()
                .showConfirm(ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？", "FixReportProcess_35",
                        "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("sortInfoConfirm", this));
            } else {
                this.handleCommit(itemKey);
            }
            break;
        case "cancelcommit":
            // 校验权限
            this.getRptPluginCommonLogic().checkPerm();
            getCommitPlugin(itemKey).execute(this);
            // The adjust-record cache key is the page id, "#", then the report id. The
            // "adjustrecord" branch reads the same key.
            AdjustRecordCacheHelper.clearCache(this.getView().getPageId()+"#"+this.getCurrentReportProcessId());
            this.getView().getPageCache().remove("adjPageModel_" + this.getProcessId());
            // The modified flag is reset before the refresh so the cancelled report is no longer
            // treated as having unsaved changes.
            this.getReportProcessPlugin().setModified(false);
            //刷新页面
            clickRefresh();
            break;
        //审核状态
        case "btn_auditreview":
            this.getRptPluginCommonLogic().cacheAuditList(getPageCache().get("current_report_id"));
            this.auditRefresh(true);
            this.getView().setVisible(true, new String[]{"save"});
            break;
        // 保存报表
        case "save":
            // When the status check fails, the page is refreshed by re-entering this method with
            // the "refresh" key before the tip is shown.
            if (!checkReportProcessStatusAndApproveEdit()) {
                itemClick(new ItemClickEvent(this, "refresh", ""));
                this.getView().showTipNotification(curPageProcessErrorMsg);
                return;
            }
            // 标记保存来自按钮点击
            this.getView().getPageCache().put("isFromItemClickSave", "true");
            updateReportStatus();
            new SaveCommand().execute(this);
            if (this.getRptPluginCommonLogic().isApproveBill()){
                this.getRptPluginCommonLogic().removeAuditId(getPageCache().get("current_report_id"));
                String billStatus = getRptPluginCommonLogic().getBillStatus();
                // The audit view is refreshed only when the bill is neither rejected nor merely
                // saved.
                if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber()) && !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())) {
                    this.auditRefresh(false);
                }
            } else {
                RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getCurrentReportProcessId());
                // The save button is re-enabled only when the process allows edits, the model
                // allows approve adjustment, and the process does not allow adjustment. The
                // attachment button needs just the first two.
                if (processRejectStatus.getCanEdit() && CommonUtils.approveAdjust(getModelId())) {
                    if (!processRejectStatus.getCanAdjust()) {
                        this.getView().setEnable(true, "save");
                        this.getView().setVisible(true, "save");
                    }
                    this.getView().setEnable(true, "btn_attachement");
                }
            }
            // The same cached cell styles are re-applied after the save, under the same conditions
            // as on refresh.
            if (getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
                List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(
                        getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
                if (lastAreaStyles != null && !lastAreaStyles.isEmpty()) {
                    this.getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
            }
            //更新驳回意见处理状态
            ApproveUtils.getInstance().updateRejectOpinionStatus(getCurrentReportProcessId(), getApproveBillId());
            break;
        case "examine_check":
             this.removeExamineRemarkColCache();
            new BgExamineCheckCommand(itemKey).execute(this);
            break;
        case "examine_report":
            new BgExamineReportCommand(itemKey).execute(this);
            break;
        case "examinereport_inlist":
            showExamineReportListPanel(true);
            new BgExamineReportCommand(itemKey).execute(this);
            break;
        case "examine_remark":
             this.removeExamineRemarkColCache();
            new BgExamineCheckCommand(itemKey).execute(this);
            showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
            break;
        case "btn_attachement":
        case "upattachement":
            // 上传附件
            this.getRptPluginCommonLogic().showAttchement(!checkReportProcessStatus());
            break;
        case "delattachement":
            // 删除附件
            this.getRptPluginCommonLogic().deleteAttachment();
            break;
        case "currency_convert":
            if (!checkReportProcessStatus()) {
                this.getView().showTipNotification(curPageProcessErrorMsg);
                return;
            }
            // 币种折算
            this.getRptPluginCommonLogic().openCurrencyCounvertParamPage();
            break;
        case "exportdata":
            if (isApproveBill()) {
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
            } else {
                openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
            }
            break;
        case "btn_recalc":
            this.openReportRuleExecList();
            break;
        case "btn_export_data":
            this.openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
            break;
        case "btn_exportbyorg":
            this.openExportDataByOrgPage();
            break;
        case "btn_export_template":
            this.openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
            break;
        case "btn_batch_export_template":
            this.openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
            break;
        case "btn_batch_import_data":
            this.importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
            break;
        case "btn_import_data":
            this.importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
            break;
        case "btn_exportdownloadlist":
        case "btn_exportdownloadlist_1":
        case "exportdownloadlist":
            ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
            break;
        case "btn_close":
            //关闭页签，清除本地缓存
            this.removeExamineRemarkColCache();
            //从关联数据打开的报表页面，关闭时特殊处理
            if (this.isFromRelationGraph()) {
                this.closeDimDetailChildView();
                //同时清除穿透容器的缓存
                removeRelationCache();
                this.getView().close();
                break;
            }
            String tabKey = this.getView().getPageCache().get("current_report_id");
            ApproveBillInfo approveBillInfo = this.getApproveBillInfo();
            // For central approve bills the tab is addressed by report id plus "!" and the bill
            // id. For example, report 123 in bill 456 becomes "123!456", and that composite key is
            // what gets closed or cached below.
            if (CentralOptimization.getInstance().isFromCentralList(this.getView())
                    || (approveBillInfo != null && approveBillInfo.isCentralBill())) {
                Long approveBillId = this.getApproveBillId();
                tabKey = tabKey + "!" + approveBillId;
            }
            //报表已修改且能保存时先确认
            if (this.isModified() && this.canSaveReport()) {
                // The tab key is cached so that the "itemclose" confirm handler closes the same
                // tab the user asked to close.
                getPageCache().put("pendingSwitchTabKey",tabKey);
                this.showConfirmWithCancel(ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
                        "BgTaskExecutePlugin_0", "epm-eb-formplugin",new Object[0]), "itemclose");
            } else {
                this.getRptPluginCommonLogic().closeTab(tabKey);
                //互斥模式下释放锁
                if (this.isNeedMutexLock()) {
                    // The lock is released with the key held in the page cache under
                    // "eb_rpt_mutexkey".
                    getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
                }
                // After the tab closes, a list row is selected again.
                selectRow();
                //关闭当前报表，清除排序缓存
                this.getView().getPageCache().remove(getSortInfoKey());
                this.closeDimDetailChildView();
                //同时清除穿透容器的缓存
                removeRelationCache();
                //清除调整记录缓存
                clearAjdustCache();
            }
            break;
        // 关闭所有报表
        case "exit":
            this.showConfirm(ResManager.loadKDString("是否关闭当前所有已打开报表并退出？", "ReportPreparationListPlugin_10",
                    "epm-eb-formplugin", new Object[0]), itemKey);
            break;
        case "btn_weavedesc":
            this.getRptPluginCommonLogic().openWeaveDesPage();
            break;
        case "floatmenuitemap":
             RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
            break;
        case "btn_viewchart":
            Long taskApproveBill = ApproveOptimization.getInstance().getApproveId(this.getView());
            // When the view has no approve bill id, the report's own bill ids are looked up, and
            // the first one the set yields is used.
            if (IDUtils.isEmptyLong(taskApproveBill)) {
                Long reportProcessId = IDUtils.toLong(getView().getPageCache().get("current_report_id"));
                Set<Long> approveIds = ApproveBillServiceHelper.getReportBillMap(reportProcessId);
                if (CollectionUtils.isNotEmpty(approveIds)) {
                    taskApproveBill = approveIds.iterator().next();
                }
            }
            if(taskApproveBill != 0L){
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(),taskApproveBill);

            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。", "ReportPreparationListPlugin_47",
                        "epm-eb-formplugin", new Object[0]));
            }
            break;
        case "btn_approveopinion":
            ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), this.getCurrentReportProcessId(),
                    this.getApproveBillId(), this.getModelId(), this.getPluginName());
            break;
        case "btn_circulation":
            invokeParentOperation("circulation");
            break;
        case "btn_circulationrecord":
            invokeParentOperation("circulationrecord");
            break;
        case "btn_allowaddsign":
            invokeParentOperation("allowaddsign");
            break;
        case "btn_transfer":
            invokeParentOperation("transfer");
            break;
        case "btn_coordinate":
            invokeParentOperation("coordinate");
            break;
        case "btn_coortransfer":
            invokeParentOperation("coortransfer");
            break;
        // 切换到左侧列表
        case "btn_tolist":
            //报表已修改且能保存时先确认
            if (this.isModified() && this.canSaveReport()){
                this.showConfirmWithCancel(ResManager.loadKDString("数据已更新，是否保存当前报表？",
                        "ReportBySchemePlugin_1", "epm-eb-formplugin", new Object[0]), "treepanelswitchrpt");
            } else {
                // For a central bill opened from the central list, and not in open-all mode, the
                // parent's central list is shown again instead of closing this view.
                if (isCentralBill()){
                    if (CentralOptimization.getInstance().isFromCentralList(getView())  && !CentralOptimization.getInstance().isCentralOpenAll(getView())){
                        this.getRptPluginCommonLogic().invokeParentOperation(CentralOptimization.SHOW_CENTRAL_LIST, false);
                        return;
                    }
                    this.getView().close();

                } else{
                    switchShowLeftPanel(true);
                }
            }
            break;
        case "btn_approve":
            this.invokeParentOperation("openapprovepanel");
            break;
        case "btn_batchcancel":
            // 校验权限
            this.getRptPluginCommonLogic().checkPerm();
            ApproveOptimization.getInstance().batchCancel(this.getView(), this.getPluginName());
            break;
        case "btn_batchapprove":
            ApproveOptimization.getInstance().batchApprove(this.getView(), "billlist_entity", this.getPluginName(), this.getModelId().longValue());
            break;
        case "btn_batchunapprove":
            // 校验反审核权限
            this.getRptPluginCommonLogic().checkUnApprovePerm();
            ApproveOptimization.getInstance().batchUnAudit(this.getView(), this.getPluginName(), getCurrentSchemeAssignId());
            break;
        case "btn_viewchart_l":
            ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), "billlist_entity", "process.id");
            break;
        case "btn_approveopinion_l":
            Long reportId = ApproveOptimization.getInstance().getSelectReportId(this.getView(), "billlist_entity");
            if (reportId == null) {
                return;
            }
            ApproveOptimization.getInstance().viewApproveOpinion(this.getView(), reportId, this.getModelId(), this.getPluginName());
            break;
        //驳回
        case "btn_reject":
            //来源页面
            IFormView parentView = this.getView().getParentView();
            // Rejecting needs the source page. Without a parent view, nothing happens.
            if (parentView == null) {
                return;
            }
            Long finalCurrentReportProcessId = getCurrentReportProcessId();
            //弹出驳回页面
            ApproveOptimization.getInstance().openRejectPage(parentView, new ApproveBillEditPlugin().getPluginName(),
                    ApproveOptimization.getInstance().getApproveId(this.getView()), this.getModelId(), Sets.newHashSet(finalCurrentReportProcessId));
            //向来源页面发送指令
            this.getView().sendFormAction(parentView);
            break;
        //执行打回
        case "btn_rejectonreport":
            Long finalCurrentReportProcessId1 = getCurrentReportProcessId();
            ApproveOptimization.getInstance().openSingleRejectPage(this.getView(), this.getPluginName(),
                    ApproveOptimization.getInstance().getApproveId(this.getView()), this.getModelId(), Sets.newHashSet(finalCurrentReportProcessId1));
            break;
        //审核报表
        case "approve":
            Long processId = this.getCurrentReportProcessId();
            Long _approveBillId = ApproveOptimization.getInstance().getApproveId(this.getView());
            Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
            String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
            DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill", fields, new QFilter[]{new QFilter("id", "=", _approveBillId)});
            if (bill != null) {
                approveInfos.put(_approveBillId, bill);
                //报表已修改且能保存时先确认
                if (this.isModified() && this.canSaveReport()) {
                    this.showConfirm(ResManager.loadKDString("数据已更新，是否保存当前报表？", "ReportBySchemePlugin_1",
                            "epm-eb-formplugin", new Object[0]), "confirmSave");
                } else {
                    // 校验并打开审核页面
                    ApproveOptimization.getInstance().checkAuditAndShowApprovePage(this.getView(),
                            new int[1], Collections.singletonList(_approveBillId),
                            Collections.singletonList(processId), approveInfos, "", this.getPluginName(), this.getModelId(),false, true);
                }
            } else {
                // Without a linked approve bill there is nothing to audit, so only a tip is shown.
                this.getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核", "ReportPreparationListPlugin_50",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            break;
        //反审核
        case "unaudit":
            // Unauditing clears the audit adjustment records, so it always asks first. The work
            // follows the "unauditReport" answer.
            this.showConfirm(ResManager.loadKDString("反审核报表会将审核调整记录清除，是否反审核？", "ReportPreparationListPlugin_58",
                    "epm-eb-formplugin", new Object[0]), "unauditReport");
            break;
        //查看归口审核表
        case "btn_viewcentralreport_l":
            Map<Long, Long> selectedReportProcessIdSet = ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());
            if (selectedReportProcessIdSet.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据", "ReportPreparationListPlugin_52", "epm-eb-formplugin",
                        new Object[0]));
                return;
            }
            Set<Long> approveBills = new HashSet<>(selectedReportProcessIdSet.values());
            // A value of 0 marks a selected report that has no linked bill.
            if (approveBills.contains(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表。", "ReportPreparationListPlugin_53",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            // All selected reports must belong to one bill, because a single bill's central audit
            // list is opened.
            if (approveBills.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表", "ReportPreparationListPlugin_54",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            CentralOptimization.getInstance().openCentralApproveList(this.getView(), this.getModelId(), selectedReportProcessIdSet, this.getPluginName(), false);
            break;
        case "btn_extendsubmit":
            //当前提交业务类型为批量提交
            getPageCache().put("commitType", "btn_batchcommit");
            ReportSubmitRequest reportSubmitRequest = new ReportSubmitRequest();
            reportSubmitRequest.setModelId(this.getModelId());
            //是否校验指标不能为空
            reportSubmitRequest.setNeedCheckMetricNotNull(true);
            //任务提交时：任务的id
            reportSubmitRequest.setProcessId(this.getCurrentSchemeAssignId());
            //需要提交的组织entityId
            reportSubmitRequest.setSubmitEntityId(this.getLeftCurrentEntityId());
            EntryGrid reportLs = this.getView().getControl("billlist_entity");
            int[] selectRows = reportLs.getSelectRows();
            Set<Long> toSubmitRptIds = new HashSet<>(16);
            //批注
            Map<Long, String> rptApproveDescMap = new LinkedHashMap<>(16);
            List<ApproveBillRptTemp> approveBillRptTemps=new ArrayList<>(16);
            // toSubmitRptIds is a set, so a report selected twice is submitted once.
            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
                toSubmitRptIds.add(entryRowEntity.getLong("process.id"));
                // The annotation map is keyed by template id. Two selected rows with the same
                // template keep only the later row's text, in the first row's insertion position.
                rptApproveDescMap.put(entryRowEntity.getLong("process.template.id"),
                                ResManager.loadResFormat("批注",
                            "", "epm-eb-formplugin", new Object[]{selectRow}));

                ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                approveBillRptTemp.setOrgId(entryRowEntity.getLong("process.entity.id"));
                approveBillRptTemp.setTempId(entryRowEntity.getLong("process.template.id"));
                approveBillRptTemp.setRptId(entryRowEntity.getLong("process.id"));
                approveBillRptTemps.add(approveBillRptTemp);
            }
            //需要提交的报表ids
            reportSubmitRequest.setRptIds(toSubmitRptIds);
            //当前提交的组织视图id
            reportSubmitRequest.setSubmitEntityViewId(this.getSchemeOrgViewId());
            //当前处理任务的id
            reportSubmitRequest.setTaskListId(this.getSchemeId());
            //审批说明
            reportSubmitRequest.setApproveNote(ResManager.loadKDString("测试审批说明", "", "epm-eb-formplugin", new Object[0]));
            reportSubmitRequest.setRptApproveDescMap(rptApproveDescMap);
            reportSubmitRequest.setExtendParamMap(new LinkedHashMap<>(16));

            // The request goes out as a BeanMap of its properties. The result's toString is parsed
            // as JSON into ReportSubmitResponse.
            Object o = DispatchServiceHelper.invokeBizService("epm", "eb",
                    "ReportSubmitService", "submit", new Object[]{new BeanMap(reportSubmitRequest)});

            ReportSubmitResponse reportSubmitResponse = SerializationUtils.fromJsonString(o.toString(), ReportSubmitResponse.class);

            // The metric-not-null and examine results are shown whatever the overall status is,
            // before the status is checked.
            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getMetricNotNullCheckReports())) {
                ApproveBillSubMitInfo approveBillSubMitInfo =new ApproveBillSubMitInfo();
                approveBillSubMitInfo.setRptTemps(approveBillRptTemps);
                new MetricNotNullCheck().showMetricNotNullCheck(this.getView(), this, reportSubmitResponse.getMetricNotNullCheckReports(),approveBillSubMitInfo);
            }
            // 显示审核公式结果
            if (CollectionUtils.isNotEmpty(reportSubmitResponse.getExamineCheckReports())) {
                new CommitExaminCheck().showExamineResult(ExamineExecTypeEnum.Commit, this, this.getView(), reportSubmitResponse.getExamineCheckReports());
            }

            // SUCCESS shows any success details, then the general success message, and reloads the
            // list. WARN shows only the warnings. Any other status shows the errors plus the
            // general failure message. The list is reloaded only on SUCCESS.
            if (ReportSubmitResponse.SubmitStatusEnum.SUCCESS == reportSubmitResponse.getStatus()) {
                if (CollectionUtils.isNotEmpty(reportSubmitResponse.getSuccessInfoList())) {
                    this.getView().showSuccessNotification(String.join(";", reportSubmitResponse.getSuccessInfoList()));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功", "", "", new Object[0]));
                this.refreshReportList();
            } else {
                if (ReportSubmitResponse.SubmitStatusEnum.WARN == reportSubmitResponse.getStatus()) {
                    if (CollectionUtils.isNotEmpty(reportSubmitResponse.getWarningInfoList())) {
                        this.getView().showTipNotification(String.join(";", reportSubmitResponse.getWarningInfoList()));
                    }
                } else {
                    if (CollectionUtils.isNotEmpty(reportSubmitResponse.getErrorInfoList())) {
                        this.getView().showErrorNotification(String.join(";", reportSubmitResponse.getErrorInfoList()));
                    }
                    this.getView().showErrorNotification(ResManager.loadKDString("提交失败", "", "", new Object[0]));
                }
            }
            break;
        case "batchcheck_inlist":
            reportLs = this.getView().getControl("billlist_entity");
            selectRows = reportLs.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表。", "CommitCommandCommon_1",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            // The org view id is cast to Long here and used both for the F7 view and for the
            // selectable range.
            Long viewId = (Long) getOrgViewId();
            CloseCallBack closeCallBack = new CloseCallBack(this, "batch_examine");
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(getModelId(),
                    NewF7Utils.getDimension(getModelId(), SysDimensionEnum.Entity.getNumber()),
                    ListSelectedRow.class.getName());
            // F7不能选择根节点
            f7Param.setCanSelectRoot(false);
            f7Param.setViewId(viewId);
            f7Param.setBusModelId(getSchemeBizRange());
            // 设置可选成员范围
            Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(getModelCacheHelper(), viewId, this.getLeftCurrentEntityId(),
                    RangeEnum.VALUE_50.getValue());
            f7Param.setSelectRangeIds(entityIdSetByRange);
            // 弹出F7
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
            break;
        case "btn_versionconstrast":
            // 版本对比
            new VersionConstrastHelper().versionconstast(this, this.getReportProcessPlugin());
            break;
        case "btn_exportvc":
            // 批量版本导出
            new VersionConstrastExportHelper("0", true, false, this.getSchemeOrgViewId()).exportBatch(this, this.getModel());
            break;
        case "btn_showsetting":
            openShowSettingPage();
            break;
        case "btn_rpa_export":
            // 打开RPA方案页面
            openRpaSchemePage();
            break;
        case "adjustremark":
            // 点击调整备注直接弹出备注调整记录页面
            AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
            break;
        case "adjustrecord":
            List<AdjustSaveDto> adjustCache =
                    AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + getCurrentReportProcessId());
            // With unsaved adjust records for this report, the user is asked to save first,
            // through "saveAdjustActionId", instead of opening the record page.
            if (adjustCache == null || adjustCache.isEmpty()) {
                // 查看调整记录
                AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
            } else {
                this.showConfirm(ResManager.loadKDString("未保存的调整记录不会被更新显示，是否保存？", "ReportPreparationListPlugin_57",
                        "epm-eb-formplugin", new Object[0]), "saveAdjustActionId");
            }
            break;
        default:
            AbstractReportPlugin plugin = this.getReportProcessPlugin();
            if (plugin != null){
                plugin.itemClick(evt);
                // Showing or hiding empty rows changes the grid shape, so the page is refreshed
                // after the report plugin handles it.
                if ("btn_showemptyrows".equals(itemKey)){
                    clickRefresh();
                }
            } else {
                super.itemClick(evt);
            }

            break;
        }
        // Only branches that reach a break get here. Every early return above, such as a closed
        // scheme, an empty selection or a failed save check, leaves the "approveAdjust" page-cache
        // entry in place.
        getPageCache().remove("approveAdjust");
    }

}
