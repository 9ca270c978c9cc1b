package kd.epm.eb.formplugin.task;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approveBill.ApproveBillServiceHelper;
import kd.epm.eb.business.approveBill.RejectOnReportService;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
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
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgExamineCheckCommand;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.SaveCommand;
import kd.epm.eb.formplugin.task.command.ShowInfoCommand;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener,
EBPermission, BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport {

    /**
     * Dispatches toolbar and menu clicks by item key. A handled key that fails a check returns
     * early, so it skips the removal of "approveAdjust" at the end. Keys that end with break
     * always reach that removal. Unknown keys go to the report process plugin when one exists,
     * otherwise to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String  itemKey = evt.getItemKey();
        // This message is loaded once because both currency_convert and save show it.
        String curPageProcessErrorMsg = ResManager.loadKDString("页面对应报表已经提交，不允许当前操作。", "BgTaskExecutePlugin_25",
                "epm-eb-formplugin", new Object[0]);
        switch (itemKey) {
            case "submits":
                openSubmitDetailPage(this.getPageCache().get("current_task"), this.getPageCache().get("current_rpt"), this.getPageCache().get("current_org"));
                break;
            case "examine_check":
                // The remark column cache is cleared before the check command runs. examine_remark
                // does the same.
                removeExamineRemarkColCache();
                new BgExamineCheckCommand(itemKey).execute(this);
                break;
            case "examine_report":
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "examinereport_inlist" :
                // The list panel is shown before the report command runs in list mode.
                showExamineReportListPanel(true);
                new BgExamineReportCommand(itemKey).execute(this);
                break;
            case "examine_remark":
                removeExamineRemarkColCache();
                new BgExamineCheckCommand(itemKey).execute(this);
                // Remark mode also opens the designer in a container, scoped to the current report
                // process only.
                showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
                break;
            case "currency_convert":
                // Conversion is blocked when the report process status check fails and also when
                // the current task is not enabled.
                if (!checkReportProcessStatus()) {
                    getView().showTipNotification(curPageProcessErrorMsg);
                    return;
                }
                // 任务未启用
                if(BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))){
                    getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "SaveCommand_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                RptPluginCommonLogic.getInstance(this).openCurrencyCounvertParamPage();
                break;
            case "btn_import":
            // Import and export do nothing here, and they do not reach the default branch, so the
            // report plugin never receives them.
            case "btn_export":
                break;
            case "submits1":
                submitsDetailClick();
                break;
            case "btn_refresh":
                refreshTaskTree();
                break;
            case "btn_close":
                // 关闭当前报表,如果有修改且可保存,提示是否保存
                removeExamineRemarkColCache();
                // The answer is handled in "btncloseCallback". The filter member cache, keyed by
                // report id plus "filterMemberCache", is removed only on the path without a
                // prompt. The view is closed in both cases right after this.
                if (isModified() && canSaveReport()) {
                    showConfirmWithCancel(
                            ResManager.loadKDString("数据已经发生变化,确定保存当前报表？",
                                    "BgTaskExecutePlugin_0", "epm-eb-formplugin",
                                    new Object[]{}),
                            "btncloseCallback");
                } else {
                    this.getPageCache().remove(this.getPageCache().get("current_report_id") + "filterMemberCache");
                }
                this.getView().close();
                break;
            case "floatmenuitemap":// 维度排布
                RptPluginCommonLogic.getInstance(this).switchHideShowPageDims();
                break;

            case "examinecheck_inlist":
            case "batch_commit":
                // 批量提交前,遍历选中的报表,如果存在未准备状态,弹出提示提醒
                if ("batch_commit".equals(itemKey) && !"excel".equals(this.getPageCache().get("sourceFrom"))) {
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                    int[] rows = entryGrid.getSelectRows();
                    // An empty selection stops before any reject or commit work starts.
                    if (rows == null || rows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择报表。",
                                "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // If reject-on-report handling takes over the submit, the tree is refreshed
                    // and the commit command does not run.
                    if (RejectOnReportService.getInstance().handleRejectOnReportForSubmit(this.getView(), getModelId(), "task", true)) {
                        refreshTaskTree();
                        return;
                    }

                    boolean noAgainPrompt = ApproveBillUtil.isNoAgainPrompt(getModelId(), UserUtils.getUserId());
                    boolean isUnWeaveReportConfirm = ControlParamsSettingUtil.getUnWeaveReportConfirm(getModelId());
                    //只有非免提示 并且需要提示的才去做准备状态判断
                    boolean needCheckPrepared = !noAgainPrompt && isUnWeaveReportConfirm;
                    List<ApproveBillRptTemp> rptTemps =  new ArrayList<>();
                    if (needCheckPrepared) {
                        // One temp is built per selected row, holding name, state, report process
                        // id and org id. States are tested only after updateRptInfos has been
                        // called on these temps.
                        for (int selectRow : rows) {
                            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);
                            ApproveBillRptTemp approveBillRptTemp = new ApproveBillRptTemp();
                            approveBillRptTemp.setTempName(entryRowEntity.getString("ls_reportname"));
                            approveBillRptTemp.setStatus(entryRowEntity.getString("ls_taskstate"));
                            approveBillRptTemp.setRptId(entryRowEntity.getLong("reportprocess.id"));
                            approveBillRptTemp.setOrgId(entryRowEntity.getLong("ls_orgid"));
                            rptTemps.add(approveBillRptTemp);
                        }
                    }
                    if (needCheckPrepared) {
                        ApproveBillUtil.updateRptInfos(rptTemps);
                    }
                    // Any UNPREPARED row sends the user to a confirm dialog that lists only those
                    // rows. If the commit happens at all, it continues from the
                    // "batchcommit_notpromptconfirm" callback.
                    boolean hasUnPrepared = rptTemps.stream().anyMatch(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus()));
                    if (hasUnPrepared) {
                        List<ApproveBillRptTemp> unPreparedList = rptTemps.stream().filter(e -> BgTaskStateEnum.UNPREPARED.getNumber().equals(e.getStatus())).collect(Collectors.toList());
                        CommitCommandUtil.showNotPromptConfirmWithCloseCallBack(unPreparedList, this.getView(), "eb_notprompt_confirm", this, "", "batchcommit_notpromptconfirm",getModelId(),getCurrentOrgViewId());
                        return;
                    }
                }
                // 批量提交前校验 报表指标
                this.getPageCache().remove("select_org");
                this.getPageCache().put("submitType","batchCommit");
                this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
                getCommitPlugin(itemKey).execute(this);
                break;
            case "commit":
                // Bill-scoped permission is checked only when an approve bill is linked.
                if (isApproveBill()) { //关联了流程，需要判断当前用户的权限
                    RptPluginCommonLogic.getInstance(this).checkPerm();
                }
                if (RejectOnReportService.getInstance().handleRejectOnReportForSubmit(this.getView(), getModelId(), "task", false)) {
                    doRefresh();
                    return;
                }
                this.getPageCache().remove("select_org");
                // 提交前比较数据顺序，若有变化，提示用户保存后再做提交
                String sortInfo = this.getView().getPageCache().get(getSortInfoKey());
                if (StringUtils.isNotEmpty(sortInfo)) {
                    this.getView().showConfirm( ResManager.loadKDString("数据顺序已改变，是否保存报表后再提交？",
                            "FixReportProcess_35", "epm-eb-formplugin", new Object[]{}),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("sortInfoConfirm", this));
                    break;
                }
                handleCommit(itemKey);
                break;
            case "cancelcommit":
                if (isApproveBill()) {
                    RptPluginCommonLogic.getInstance(this).checkPerm();
                }
                // Cancel also checks btn_cancel permission on eb_approvebill for every report.
                // afterCancelCommit runs after the command.
                checkPermission("eb_approvebill", "btn_cancel");
                getCommitPlugin(itemKey).execute(this);
                afterCancelCommit();
                break;
            case "save":
                // Save is refused only when both the status check and canSaveReport fail. In that
                // case a synthetic "refresh" click reloads the report before the message is shown.
                if (!checkReportProcessStatus()
                        && !canSaveReport()) {
                    itemClick(new ItemClickEvent(this, "refresh", ""));
                    getView().showTipNotification(curPageProcessErrorMsg);

                    return;
                }
                // This flag is set before updateReportStatus and SaveCommand run.
                this.getView().getPageCache().put("isFromItemClickSave","true");
                updateReportStatus();
                new SaveCommand().execute(this);
                if (isApproveBill()) {
                    // For a bill-linked report, auditRefresh(false) runs unless the bill status is
                    // REJECT or SAVE. The buttons are hidden only when the status is also not
                    // SUBMIT.
                    removeAuditId(getProcessIdStr());//保存后，审核状态改为已保存
                    String billStatus = getBillStatus();
                    if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())
                            && !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())){
                        auditRefresh(false); //界面元素
                    }
                    if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())
                            && !StringUtil.equals(billStatus, ApproveBillStatus.SAVE.getNumber())
                            && !StringUtil.equals(billStatus, ApproveBillStatus.SUBMIT.getNumber())){
                        //审核状态为已审核时,不能打显示保存按钮及过程上传,导出下载按钮
                        getView().setVisible(false, "save", "btn_import_data", "btn_export_template");

                    }
                }
                // This runs after every save, whether or not the report is linked to a bill.
                ApproveUtils.getInstance().updateRejectOpinionStatus(getReportProcessId(), getApproveBillId());
                // Cell styles cached as a Base64 list under "remarkAdjrecord" plus the current
                // process id are applied again after the save. A null or empty list is skipped.
                if (getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()) != null) {
                    List<AreasStyle> lastAreaStyles = (List<AreasStyle>) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("remarkAdjrecord" + getCurrentReportProcessId()));
                    if (lastAreaStyles != null && !lastAreaStyles.isEmpty())
                        getReportProcessPlugin().getspreadContainer().setCellStyle(lastAreaStyles);
                }
                break;
            case "drillthrough": //下钻
                new ShowInfoCommand(itemKey).execute(this);
                break;
            case "ruleexecution":
                // The flag goes into the report plugin's page cache, not this page's, and it is
                // set before doRefresh.
                this.getReportProcessPlugin().getPageCache().put("isRuleExecution", "true");
                doRefresh();
                break;
            case "refresh":
            case "refresh1":
                doRefresh();
                break;
            // 批量打开，弹出报表列表，选中的都打开
            case "btn_batchopen":
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
                int[] rows = entryGrid.getSelectRows();
                if (rows != null && rows.length != 0) {
                    openRpt(false);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择报表。",
                            "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                break;
            case "exit":
                showConfirm(
                        ResManager.loadKDString("是否关闭当前所有已打开报表并退出？",
                                "ReportPreparationListPlugin_10",
                                "epm-eb-formplugin",
                                new Object[] {}),
                        itemKey);
                break;
            case "exit1":
                // This dispatches the click again as btn_close with the same source, where the
                // close logic lives.
                itemClick(new ItemClickEvent(evt.getSource(), "btn_close", ""));
                break;
            case "btnclose":  // 关闭 报表关闭时提示是否保存
                removeRunExamineWhenOpenSign();
                // A report opened from the relation graph closes without a save prompt, after its
                // remark and relation caches are cleared.
                if (isFromRelationGraph()) {
                    removeExamineRemarkColCache();// 报表关系图打开时清空客户缓存的 批注数据
                    removeRelationCache();
                    this.getView().close();
                    break;
                }
                // A modified report that can be saved prompts through "rptclose". Otherwise it
                // closes through rptCloseConfirm.
                if (isModified() && canSaveReport()) {
                    this.showConfirmWithCancel(
                            ResManager.loadKDString("数据已更新，是否保存当前报表？",
                                    "ReportBySchemePlugin_1",
                                    "epm-eb-formplugin", new Object[] {}),
                            "rptclose");
                } else {
                    rptCloseConfirm();
                }
                break;
            // Bill-linked reports use the export page, and all others use the export list.
            case "exportdata" :
                if (isApproveBill()) {
                    openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                } else {
                    openExportDataList(ReportExportTypeEnum.EXPORT_DATA);
                }
                break;
            case "btn_export_data":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA);
                break;
            case "btn_export_template":
                openExportDataList(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_recalc":
                openReportRuleExecList();
                break;
            case "btn_batch_export_template":
                openExportDataPage(ReportExportTypeEnum.EXPORT_TEMPLATE);
                break;
            case "btn_batch_import_data":

                //如果导入的报表所属组织的任务未启动就阻止导入
                Set<Long> processIds = new HashSet<>(16);
                Map<Long,String> reportTaskMap = new HashMap<>(16);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject entryRowEntity : entryEntity) {
                    Long reportId = entryRowEntity.getLong("reportprocess.id");
                    processIds.add(reportId);
                    String taskName = entryRowEntity.getString("ls_taskname");
                    reportTaskMap.put(reportId , taskName);
                }
                // Keys are org ids and values are the locked report process ids under each org.
                // Any locked org blocks the whole batch import.
                Map<Long, Set<Long>> lockedOrgRptMap = TaskFlowServiceHelper.getLockedOrgIds(processIds);
                if (!lockedOrgRptMap.isEmpty()) {
                    StringBuilder tips = new StringBuilder();
                    tips.append(ResManager.loadKDString("不能导入数据：以下组织的任务未启动，请检查前置任务是否已完成。",
                            "BgTaskExecutePlugin_112",
                            "epm-eb-formplugin",
                            new Object[0]))
                            .append("\r\n");
                    // One query fetches the names for all locked org ids. An org with no row in
                    // epm_entitymembertree adds no line to the tip.
                    final DynamicObjectCollection orgList = QueryServiceHelper.query("epm_entitymembertree",
                            "id,name",
                            new QFilter[] {new QFilter("id", "in", lockedOrgRptMap.keySet())});
                    Set<String> names = new HashSet<>(16);
                    int i = 0;
                    for (DynamicObject org : orgList) {
                        Long orgId = org.getLong("id");
                        String orgName = org.getString("name");
                        Set<Long> lockedRptIds = lockedOrgRptMap.get(orgId);
                        for (Long lockedRptId : lockedRptIds) {
                            String taskName = reportTaskMap.get(lockedRptId);
                            // names removes repeated org name plus task name pairs so each pair is
                            // listed once. i counts only the lines actually added. For example,
                            // two locked reports under the same org and task give a single line
                            // numbered 1, and a second pair becomes line 2.
                            if (names.add(orgName + taskName)) {
                                Object[] os = new Object[3];
                                i++;
                                os[0] = i;
                                os[1] = orgName;
                                os[2] = taskName;
                                // %1 is the running number, %2 the org name and %3 the task name.
                                tips.append(ResManager.loadResFormat("%1.组织：“%2”，子任务:“%3”。",
                                        "BgTaskExecutePlugin_111",
                                        "epm-eb-formplugin",
                                        os));
                                tips.append("\n\r");
                            }
                        }
                    }
                    this.getView().showTipNotification(tips.toString());
                    return;
                }
                importBatchData(ReportImportTypeEnum.IMPORT_BATCH);
                break;
            case "btn_import_data":
                // Single import checks only that the current task is enabled, not the locked orgs.
                if(BgTaskExecuteHelper.isTaskNotEnable(IDUtils.toLong(this.getPageCache().get("current_task")))){
                    getView().showErrorNotification(ResManager.loadKDString("该任务未启用，无法进行操作。", "BgTaskExecutePlugin_23", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                importBatchData(ReportImportTypeEnum.IMPORT_SINGLE);
                break;
            case "btn_exportdownloadlist_1":
            case "btn_exportdownloadlist":
            case "exportdownloadlist":
                ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                break;
            case "btn_attachement": // 过程附件
            case "upattachement":
                RptPluginCommonLogic.getInstance(this).showAttchement(!checkReportProcessStatus());
                break;
            case "delattachement":
                RptPluginCommonLogic.getInstance(this).deleteAttachment();
                break;
            case "btn_auditreview":
                // The audit list is cached before the preview refresh. After that, save is shown
                // again.
                cacheAuditList(getProcessIdStr());
                auditRefresh(true);
                //部分按钮非审核预览模式下不可用
                getView().setVisible(true,"save");
                if(!isApproveBill()){
                    getView().setVisible(true,"btn_import_data", "btn_export_template"); //按钮设置由页面状态统一控制，关联报表时需要动态控制
                }
                break;
            case "updatetask":
                updateProcessStatus();
                break;
            case "btn_weavedesc":
                getRptPluginCommonLogic().openWeaveDesPage();
                break;
            case "btn_viewflow":
                ApproveOptimization.getInstance().viewRptFlowChart(this.getView(), "entryentity", "reportprocess_id");
                break;
            case "btn_viewchart":
                Long taskApproveBill = getApproveBillId();
                // The task's bill id is used first. When it is empty, the first bill linked to the
                // current report is used, and with several linked bills which one comes first
                // depends on the set's iteration order.
                if (IDUtils.isEmptyLong(taskApproveBill)) {
                    // 当前无单据时，查找报表关联的单据
                    Set<Long> approveBillIds = ApproveBillServiceHelper.getReportBillMap(IDUtils.toLong(getPageCache().get("current_report_id")));
                    if (CollectionUtils.isNotEmpty(approveBillIds)) {
                        taskApproveBill = approveBillIds.iterator().next();
                    }
                }
                if (taskApproveBill != 0) {
                    WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), taskApproveBill);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前报表不在流程中，无法查看审核流程。",
                            "ReportPreparationListPlugin_47",
                            "epm-eb-formplugin",
                            new Object[0]));
                }
                break;
            case "btn_approveopinion":
                ApproveOptimization.getInstance().viewApproveOpinion(this.getView(),
                        getCurrentReportProcessId(),
                        getApproveBillId(),
                        getModelId(),
                        getPluginName());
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
            case "btn_transfer": // 这些函数，列表在父界面，命令在子界面，因此执行被委托方法
                invokeParentOperation("transfer");
                break;
            case "btn_coordinate":
                invokeParentOperation("coordinate");
                break;
            case "btn_coortransfer":
                invokeParentOperation("coortransfer");
                break;
            case "btn_tolist":
                clickBack();
                break;
            case "btn_approve":
                invokeParentOperation("openapprovepanel");
                break;
            case "btn_reject":
                // Without a parent view the reject does nothing. The reject page is opened on the
                // parent view, and sendFormAction forwards the parent view's actions from this
                // request.
                IFormView parentView = this.getView().getParentView();
                if(parentView == null) {
                    return;
                }
                Long currentReportProcessId = getCurrentReportProcessId();
                ApproveOptimization.getInstance().openRejectPage(
                        parentView, new ApproveBillEditPlugin().getPluginName(),
                        getApproveBillId(),
                        getModelId(),
                        Sets.newHashSet(currentReportProcessId)
                );
                this.getView().sendFormAction(parentView);
                break;
            case "btn_rejectonreport":
                // Unlike btn_reject, this opens on this view using this plugin's name.
                Long _currentReportProcessId = getCurrentReportProcessId();
                ApproveOptimization.getInstance().openSingleRejectPage(
                        this.getView(), this.getPluginName(),
                        getApproveBillId(),
                        getModelId(),
                        Sets.newHashSet(_currentReportProcessId)
                );
                break;
            case "approve":
                Long processId = getCurrentReportProcessId();
                Long _approveBillId = getApproveBillId();
                Map<Long, DynamicObject> approveInfos = new HashMap<>(16);
                // billno and billstatus are aliased to reportname and status.
                String fields = "id, billno as reportname, billstatus as status, rptprocesstype, eborgid, bizmodelid, modelid";
                DynamicObject bill = QueryServiceHelper.queryOne("eb_approvebill",
                        fields,
                        new QFilter[]{new QFilter("id", "=", _approveBillId)});
                // Without a linked bill the approve page is not opened.
                if (bill != null) {
                    approveInfos.put(_approveBillId, bill);
                    // The one-element index array holds 0, matching the single bill and single
                    // process id lists.
                    ApproveOptimization.getInstance().checkAuditAndShowApprovePage(
                            getView(),
                            new int[1],
                            Collections.singletonList(_approveBillId),
                            Collections.singletonList(processId), approveInfos, "",
                            this.getPluginName(),
                            getModelId(),
                            false,
                            true);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("当前报表无关联单据，无法审核",
                            "BgTaskExecutePlugin_106", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                break;
            case "unaudit":
                // 判断反审核权限
                RptPluginCommonLogic.getInstance(this).checkUnApprovePerm();
                Long _approveBill = getApproveBillId();
                OperateOption op = OperateOption.create();
                op.setVariableValue("currbizappid", getBizAppId());
                // The operation carries currbizappid. Reject opinions are updated only after
                // success, for every report process linked to the bill.
                OperationResult operationResult = OperationServiceHelper.executeOperate("unaudit", "eb_approvebill", new Object[]{_approveBill}, op);
                if (!operationResult.isSuccess()) {
                    this.getView().showOperationResult(operationResult);
                } else {
                    Set<Long> reportProcessIds = ApproveUtils.getInstance().getApproveRefReportProcessIds(Collections.singletonList(_approveBill));
                    ApproveUtils.getInstance().updateRejectOpinionInstance(reportProcessIds, Collections.singletonList(_approveBill));
                    this.getView().showSuccessNotification(ResManager.loadKDString("反审核成功", "BgTaskExecutePlugin_101", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "btn_viewcentralreport_l":
                List<Long> selectedProcessIds = getSelectedProcessIds();
                // An empty selection stops before any bill lookup.
                if (selectedProcessIds.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据","BgTaskExecutePlugin_102", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Every selected process must map to a main bill, and 0 marks a process without
                // one. All selected processes must share the same bill: selections mapping to
                // bills 7 and 7 pass, while 7 and 9 stop here.
                Map<Long, Long> processRefApproveBillIds = ApproveUtils.getInstance().getProcessRefMainApproveBillIds(selectedProcessIds);
                Set<Long> approveBills = new HashSet<>(processRefApproveBillIds.values());
                if (approveBills.contains(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的报表存在未关联单据的报表。", "BgTaskExecutePlugin_103", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                if (approveBills.size() > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能同时查看多个单据的归口审核表", "BgTaskExecutePlugin_104", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                CentralOptimization.getInstance().openCentralApproveList(this.getView(),getModelId(),processRefApproveBillIds, this.getPluginName(),false);
                break;
            case "batchcheck_inlist":
                EntryGrid reportLs = (EntryGrid) this.getView().getControl("entryentity");
                int[] selectRows = reportLs.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择报表。",
                            "CommitCommandCommon_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // Batch check needs both a selected report and a left-tree org.
                if (getCurrentOrgId() == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择左树组织",
                            "CommitCommandCommon_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Long viewId = getCurrentOrgViewId();
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        "batch_examine");
                // The entity F7 allows multiple picks and no root. It is limited to ids returned
                // for the current org and view with range VALUE_50, and the picks arrive in
                // "batch_examine".
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(this.getModelId(),
                        NewF7Utils.getDimension(this.getModelId(), SysDimensionEnum.Entity.getNumber()),
                        ListSelectedRow.class.getName());
                f7Param.setCanSelectRoot(false);
                f7Param.setViewId(viewId);
                Set<Long> entityIdSetByRange = MemberHelper.getEntityIdSetByView(getIModelCacheHelper(), viewId, getCurrentOrgId(),
                        kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_50.getValue());
                f7Param.setSelectRangeIds(entityIdSetByRange);

                NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
                break;
            case "btn_versionconstrast":
                new VersionConstrastHelper().versionconstast(this, this.getReportProcessPlugin());
                break;
            case "btn_exportvc":
                new VersionConstrastExportHelper("0", true, false, getCurrentOrgViewId())
                        .exportBatch(this, this.getModel());
                break;
            case "btn_showsetting"://显示设置
                this.openShowSettingPage();
                break;
            case "btn_rpa_export":
                this.openRpaSchemePage();
                break;
            case "adjustremark":
                AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
                break;
            case "adjustrecord":
                // 调整记录
                List<AdjustSaveDto> adjustCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getView().getPageId() + "#" + getCurrentReportProcessId());
                if (adjustCache != null && !adjustCache.isEmpty()) {
                    // 有未保存的
                    showConfirm(
                            ResManager.loadKDString("未保存的调整记录不会被更新显示，是否保存？",
                                    "ReportPreparationListPlugin_57",
                                    "epm-eb-formplugin",
                                    new Object[] {}),
                            "saveAdjustActionId");
                } else {
                    AdjustRecordHelper.adjudtRecord(this, this.getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
                }
                break;
            default:
                // Keys not listed above are handled by the report process plugin.
                AbstractReportPlugin plugin = this.getReportProcessPlugin();
                if (plugin != null) {
                    plugin.itemClick(evt);
                    if ("btn_showemptyrows".equals(itemKey)) { // 重新加载报表
                        clickRefresh();
                    }
                } else {
                    super.itemClick(evt);
                }
                break;
        }

        // 单次处理完成后清空
        this.getPageCache().remove("approveAdjust");
    }

}
