package kd.epm.eb.formplugin.task;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckDataServiceImpl;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.CustomStatusTab;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.dto.TaskReportDto;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.task.multi.TabInfo;
import kd.epm.eb.formplugin.task.multi.TabManager;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant,
        HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage,
        ICustomStatusTabAp, ApproveBillEditSupport {

    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    private static final String[] LAB_KEYS = {"lab_all", "lab_notprepared", "lab_prepared", "lab_submitted", "lab_checked", "lab_overdue", "lab_readonly", "lab_incomplete"};

    /**
     * Builds one status tab per open report tab, in tab order, and returns an empty list when
     * there are no tabs. Read records and in-process flags are looked up once for the single
     * approval bill on the page. Report status rows and process states are fetched in one batch
     * for all tabs, not per tab.
     */
    private List<CustomStatusTab> getStatusTabsInfoByTabManager(TabManager tabManager) {
        String reportTitleShowType = ParamQueryServiceHelper.getChildString(getModelId(), ParamEnum.BG012, "reporttitle");
        // 是否显示页签的报表状态
        boolean isShowReportStatus = ParamQueryServiceHelper.getBoolean(getModelId(), ParamEnum.BG013);
        // 获取审批单
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());
        // 获取个人查看历史
        Map<Long, List<Long>> readReportProcessIds = ApproveUtils.getInstance()
                .queryUserApproveBillReadRecords(Sets.newHashSet(approveBillId), UserUtils.getUserId());
        // 审批单是否在流程中
        Map<Long, Boolean> inProcessApproveBill = getRptPluginCommonLogic().
                isInProcessApproveBills(Sets.newHashSet(approveBillId));
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<TabInfo> tabs = tabManager.getTabs();
        if (CollectionUtils.isNotEmpty(tabs)) {
            // 是否来自集团审核
            boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(getView());

            // Tabs whose reportProcessId does not convert to a Long are left out of the batch
            // queries.
            List<Long> reportProcessIds = tabs.stream()
                    .map(tab -> IDUtils.toLong(tab.getUserObject("reportProcessId"))).filter(Objects::nonNull).collect(Collectors.toList());
            // 批量取出报表附加信息
            DynamicObjectCollection reports = ExamineCheckDataServiceImpl.getInstance()
                    .getReportStatus(reportProcessIds);
            // 批量获取报表流程真实状态
            Map<Long, String> reportProcessStatus = getRptPluginCommonLogic().getReportProcessStatus(Sets.newHashSet(reportProcessIds));
            List<CustomStatusTab> customStatusTabs = new ArrayList<>(tabs.size());
            String entityName = "";
            for (TabInfo tab : tabs) {
                Long reportProcessId = IDUtils.toLong(tab.getUserObject("reportProcessId"));
                Member member = modelCacheHelper.getMember("Entity", getCurrentOrgViewId(), (String) tab.getUserObject("orgNumber"));
                if (member != null) {
                    // The short name is used only when the "reporttitle" child value is "1" and
                    // the member has a non-empty simple name. Otherwise the full name is used.
                    entityName = "1".equals(reportTitleShowType) && StringUtils.isNotEmpty(member.getSimpleName()) ? member.getSimpleName() : member.getName();
                }
                String tabName = entityName + " " + tab.getTabName();

                String statusName;
                String statusColor;
                // Tabs opened from the central audit list show no status name or color.
                if (!fromCentralList) {
                    List<Long> hasReadProcessIds = readReportProcessIds.getOrDefault(approveBillId, new ArrayList<>(16));
                    Boolean isInProcess = inProcessApproveBill.getOrDefault(approveBillId, false);
                    String statusNumber;
                    // Status precedence: if the bill is not in a process, the tab shows the report
                    // process's own state. If it is in a process, a tab that is neither read nor
                    // selected shows UNREAD, and any other tab shows no status. The hyperlink
                    // read-only check below overrides all of these.
                    if (!isInProcess) {
                        statusNumber = reportProcessStatus.get(reportProcessId);
                    } else if (!hasReadProcessIds.contains(reportProcessId) && !tab.isSelected()) {
                        statusNumber = BgTaskStateEnum.UNREAD.getNumber();
                    } else {
                        statusNumber = null;
                    }

                    // 是否来自超链接查看（只读状态）
                    if (isFromHyperLink(reportProcessId)) {
                        statusNumber = BgTaskStateEnum.REPORT_LINK_READONLY.getNumber();
                    }
                    // With BG013 off only the status name is hidden; the color is still set from
                    // the status number.
                    statusName = isShowReportStatus ? BgTaskStateEnum.getNameByNumber(statusNumber) : null;
                    statusColor = BgTaskStateEnum.getColorByNumber(statusNumber);
                } else {
                    statusName = null;
                    statusColor = null;
                }

                CustomStatusTab customStatusTab = new CustomStatusTab();
                customStatusTab.setTabId(tab.getTabKey());
                customStatusTab.setTabName(tabName);
                customStatusTab.setTabStatusName(statusName);
                customStatusTab.setTabStatusBackColor(statusColor);
                customStatusTab.setShowClose(true);

                List<DynamicObject> reportStatus = reports.stream()
                        .filter(e -> reportProcessId == e.getLong("reportprocess")).collect(Collectors.toList());
                // When several status rows match one report process, any 50 wins over any 45, and
                // any 45 wins over any 40. Any other mix gets the default icon. If no row matches,
                // the tab gets no icon at all.
                if (CollectionUtils.isNotEmpty(reportStatus)) {//取色
                    if (reportStatus.stream().anyMatch(e -> 50 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-jinzhi AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#f56c6c");
                    } else if (reportStatus.stream().anyMatch(e -> 45 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-bianji AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#409EFF");
                    } else if (reportStatus.stream().anyMatch(e -> 40 == e.getInt("status"))) {
                        customStatusTab.setIconClass("kdfont kdfont-Toast-jinggao AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#E6A23C");
                    } else {
                        customStatusTab.setIconClass("kdfont kdfont-danliexuanze AqJLx0Mm _2QnPOn2h");
                        customStatusTab.setIconColor("#5CB87A");
                    }
                }

                customStatusTabs.add(customStatusTab);
            }
            return customStatusTabs;
        }
        return new ArrayList<>(0);
    }

    /**
     * Initialises the status tab layout only once per control key. It also requires the status tab
     * to be on and a model id to be present.
     */
    private void initStatusTabs() {
        if (isOpenStatusTab() && IDUtils.isNotEmptyLong(getModelId())
                && !curCustomInitialized(getStatusTabControlKey())) {
            initStatusTabAp();
        }
    }

    /**
     * Refreshes only the currently selected tab. Central bills take the status from the bill info.
     * Other bills read eb_reportprocess for the current report process and stop if no row is
     * found. A status number with no matching enum leaves the tab unchanged.
     */
    private void updateReportTabStatus() {
        if (!isOpenStatusTab()) {
            return;
        }

        String statusTabControlKey = getStatusTabControlKey();
        String curSelStatusTabId = getCurSelStatusTabId(statusTabControlKey);

        // 获取报表状态
        String statusStr;
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            statusStr = approveBillInfo.getStatus4Rpt();
        } else {
            DynamicObject query = QueryServiceHelper.queryOne("eb_reportprocess",
                    "status", new QFilter("id", "=", getReportProcessId()).toArray());
            if (query == null) {
                return;
            }
            statusStr = query.getString("status");
        }

        CustomStatusTab curSelStatusTab = getCustomStatusTabItemInfo(statusTabControlKey, curSelStatusTabId);
        BgTaskStateEnum status = BgTaskStateEnum.getEnumByNumber(statusStr);
        if (curSelStatusTab != null && status != null) {
            curSelStatusTab.setTabStatusName(status.getName());
            curSelStatusTab.setTabStatusBackColor(status.getColor());
            updateStatusTabs(statusTabControlKey, curSelStatusTab, curSelStatusTabId);
            // 更新当前报表状态
            TabInfo tabInfo = getTaskTabManager().searchTab(curSelStatusTab.getTabId());
            if (tabInfo != null) {
                // Re-cache the tab manager so the stored copy holds the new status.
                tabInfo.putUserObject("reportProcessStatus", status.getNumber());
                cacheTaskTabManager();
            }
        }
    }

    private String getStatusTabControlKey() {
        return "customcontrolap";
    }

    private boolean isOpenStatusTab() {
        return (boolean) getModel().getValue("isOpenStatusTab");
    }

    /**
     * The task list comes from page cache "myTaskList" as a Base64-serialized list, and nothing
     * opens when it is missing or empty. With no year selected, the period name is "" and the
     * period id is 0L. The modal's result returns through the "transfer_callback" close callback.
     */
    private void showTaskTransferDialog() {
        String listDataStr = getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList = (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            log.error("[showTaskTransferDialog] taskList is empty");
            return;
        }

        DynamicObject budgetPeriod = getModel().getDataEntity().getDynamicObject("year");
        String periodName = budgetPeriod == null ? "" : budgetPeriod.getString("name");
        List<TaskTransferDto> taskTransferList = BgTaskExecuteHelper.getTaskTransferList(myTaskList, periodName);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_transfertask_setting");
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("modelId", getModelId());
        paramMap.put("periodId", budgetPeriod == null ? 0L : budgetPeriod.getLong("id"));
        paramMap.put("taskTransferList", taskTransferList);
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(paramMap));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskTransferFormPlugin_3", "epm-eb-formplugin", new Object[0]));
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        getView().showForm(parameter);
    }

    private void updateStateCount(){//更新各状态数量
        // Every label is reset to a zero count, with "lab_all" highlighted, before the cache is
        // read. A missing or empty task list therefore still leaves consistent zero labels.
        resetOtherLab("lab_all");
        for (String labKey : LAB_KEYS){
            Label label = getView().getControl(labKey);
            label.setText(ReportQueryStatusEnum.getMessage(labKey,0));
        }
        String listDataStr = getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)){
            return;
        }
        List<TaskReportDto> myTaskList = (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)){
            return;
        }
        Map<String,Integer> stateCountMap = BgTaskExecuteHelper.getStateCountMap(myTaskList,LAB_KEYS);
        for (String labKey : LAB_KEYS){
            ReportQueryStatusEnum enumByKey = ReportQueryStatusEnum.getEnumByKey(labKey);
            if (enumByKey != null){
                // Counts are keyed by the enum number, not the label key. A label with no matching
                // enum keeps its zero text.
                Integer integer = stateCountMap.getOrDefault(enumByKey.getNumber(), 0);
                Label label = getView().getControl(labKey);
                label.setText(ReportQueryStatusEnum.getMessage(labKey,integer));
            }
        }
    }

    private void handleStatusLabVisible(List<String> reportStates) {
        //明细-查询条件的状态标签
        if (reportStates == null || reportStates.contains(ReportQueryStatusEnum.ALL.getNumber())) {
            getView().setVisible(true, LAB_KEYS);
            resetOtherLab("lab_all");
        } else {
            getView().setVisible(false, LAB_KEYS);
            List<String> keys = new ArrayList<>(reportStates.size());
            for (String reportState : reportStates) {
                String keyByNumber = ReportQueryStatusEnum.getKeyByNumber(reportState);
                keys.add(keyByNumber);
            }
            getView().setVisible(true, keys.toArray(new String[0]));
        }
    }

    private void clickStatusLab(String labKey){//点击标签
        resetOtherLab(labKey);
        fillEntryEntity(labKey);
    }

    /**
     * 重置其他标签状态
     */
    private void resetOtherLab(String key){
        // Exactly one label, the one equal to key, gets "themeColor"; every other label gets
        // "#212121".
        for (String labKey : LAB_KEYS){
            if (!key.equals(labKey)) {
                setLabelForceColor(labKey, "#212121");
            } else {
                setLabelForceColor(labKey, "themeColor");
            }
        }
    }

    private void setLabelForceColor(String oldKey, String colorCode) {
        Map<String, Object> oldMap = new HashMap(1);
        oldMap.put("fc", colorCode);
        getView().updateControlMetadata(oldKey, oldMap);
    }

    private void fillEntryEntity(String labKey) {
        // Rows are cleared before the cache is checked, so a missing or empty task list leaves the
        // grid empty.
        getModel().deleteEntryData("entryentity");
        String listDataStr = getView().getPageCache().get("myTaskList");
        if (StringUtils.isEmpty(listDataStr)) {
            return;
        }
        List<TaskReportDto> myTaskList = (List<TaskReportDto>) SerializationUtils.deSerializeFromBase64(listDataStr);
        if (CollectionUtils.isEmpty(myTaskList)) {
            return;
        }
        // The return value is not used, so filtering acts on the deserialized list itself. The
        // cached string in "myTaskList" is not rewritten.
        BgTaskExecuteHelper.filterMyTaskList(myTaskList,labKey);
        Map<String, Set<Integer>> colorMap = new HashMap<>(myTaskList.size());
        // Rows are created between beginInit and endInit, and the grid is then redrawn with
        // updateView. getTableValueSetter fills colorMap, so it must run before setStateColor
        // reads that map.
        getModel().beginInit();
        TableValueSetter setter = BgTaskExecuteHelper.getTableValueSetter(myTaskList, colorMap);
        setStateColor(colorMap);
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", setter);
        getModel().endInit();

        getView().updateView("entryentity");
    }

    private void setStateColor(Map<String, Set<Integer>> colorMap) {
        List<CellStyle> styleList = BgTaskExecuteHelper.getStyleList(colorMap);
        if (CollectionUtils.isEmpty(styleList)) {
            return;
        }

        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.setCellStyle(styleList);
    }
    @Override
    public Long getApproveBillId() {
        // Quick approval uses the default from ApproveBillEditSupport; otherwise the id is read
        // from the view by ApproveOptimization.
        if (isApproveBill()) {
            //快速审核
            return ApproveBillEditSupport.super.getApproveBillId();
        }
        //审核管理
        return ApproveOptimization.getInstance().getApproveId(getView());
    }

    /**
     * Returns null unless the approval bill exists and is a central bill.
     */
    private String getCentralBillStatus() {
        String status = null;
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
            status = approveBillInfo.getStatus4Rpt();
        }
        return status;
    }

    @Override
    public void afterCommitRpt(Object returnData){
        // Null return data does nothing. The list, status panel and task tree are refreshed before
        // any message is shown. The task tree's second argument is true only for the "batchCommit"
        // submit type.
        if (returnData != null) {
            RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            clickRefresh();
            refreshStatusPanel();
            refreshTaskTree(true, "batchCommit".equals(returnDataMap.getSubmitType()));
            // Shows the operation result when one was returned, otherwise a plain success notice.
            // A passive commit message, if any, is shown in addition.
            if (operationResultStr != null) {
                OperationResult operationResult = SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                getView().showOperationResult(operationResult);
            }else {
                getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001", "epm-eb-formplugin", new Object[0]));
            }
            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(passiveCommitMsg)) {
                getView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }
        }
    }

    @Override
    public void checkViewPermPreOpen(PreOpenFormEventArgs e) {
        FormShowParameter fs = (FormShowParameter) e.getSource();
        String parentFormId = fs.getParentFormId();
        // 从添加行页面打开时跳过查看权限校验
        if ("bgm_adjust_addrow".equals(parentFormId)) {
            return;
        }
        super.checkViewPermPreOpen(e);
    }

    private boolean isRptReadonly() {
        // A cached "rptreadonly" value takes precedence. Otherwise the template decides: the
        // report is read-only only when the template itself is not read-only and its rptreadonly
        // flag is set. With no template the report is not read-only.
        String rptReadOnly = getPageCache().get("rptreadonly");
        if (StringUtils.isEmpty(rptReadOnly)) {
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                rptReadOnly = "0";
            } else {
                boolean isRptReadOnly = !templateDynamicObj.getBoolean("isreadonly") && templateDynamicObj.getBoolean("rptreadonly");
                rptReadOnly = isRptReadOnly ? "1" : "0";
            }

        }
        return "1".equals(rptReadOnly);
    }

}
