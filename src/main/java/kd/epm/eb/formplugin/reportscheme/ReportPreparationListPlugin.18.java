package kd.epm.eb.formplugin.reportscheme;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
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
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,
                                                            TabSelectListener,
                                                            BeforeF7SelectListener,
                                                            AfterF7SelectListener,
                                                            ClickListener,
                                                            ItemClickListener,
                                                            TreeNodeClickListener,
                                                            IReportBySchemePlugin,
                                                            IRptMutexSupport,
                                                            FilterContainerInitListener,
                                                            EntryGridBindDataListener,
        MainPage,
        ApproveBillEditSupport,
        TreeNodeCheckListener{
	
	protected AbstractReportPlugin abstractReportPlugin = null;

    // report states for which the report needs a mutex lock
    private static final Set<String> MUTEX_REPORT_STATUS = Sets.newHashSet(BgTaskStateEnum.UNPREPARED.getNumber(),
            BgTaskStateEnum.UNSTARTED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber(),
            BgTaskStateEnum.INCOMPLETE.getNumber());

    /**
     * A null return from the examine report page closes this whole view. Any other return switches
     * back to the report panel and reloads the list.
     */
    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {

        Object returnData = evt.getReturnData();

        if (returnData == null) {
            getView().close();
            return;
        }
        showExamineReportListPanel(false);
        refreshReportList();
    }

    /**
     * The examine list panel and flexpanelap are always shown opposite to each other. The cache
     * holds "1" only while the examine list is shown.
     */
    private void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        getView().setVisible(isShowExamineReportListPanel, new String[]{"flexpanelexalist"});
        getView().setVisible(!isShowExamineReportListPanel, new String[]{"flexpanelap"});

        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);

    }

    /**
     * Any cached value other than "1", including none, counts as hidden.
     */
    private boolean isShowExamineReportList(){
        return "1".equals(getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(this.getView(), com);
    }

    @Override
    public void dealMsg(CommandParam com) {

        // Operations not matched here are passed on to RptPluginCommonLogic.
        if ("refreshData".equals(com.getOperation())) {
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null){
                // The modified flag is cleared before the refresh, so the reloaded report starts
                // out unmodified.
                abstractReportPlugin.setModified(false);
            }
            refreshReport();
        } else if ("switchFloating".equals(com.getOperation())) {
            String data = (String)com.getParam().get(0);
            Map<String, Object> param = (Map)com.getParam().get(1);
            ForecastHelper.switchFloating(data, param, getView(), this);

        } else if ("switchFloatingVersion".equals(com.getOperation())) {
            VersionConstrastHelper.switchFloating(com, getView(), this);
        }else if ("switchFloatingAdjustRecord".equals(com.getOperation())) {
            AdjustRecordHelper.switchFloating(com, getView(), this);
        }else if("adjustRecordChanged".equals(com.getOperation())){
            // Params are positional: row, column, new value. Row and column are cast directly
            // here, so they must arrive as Integer, while the other branches go through
            // Convert.toInt.
            int row = (int)com.getParam().get(0);
            int col = (int)com.getParam().get(1);
            Object value = (Object) com.getParam().get(2);
            Map<String, Object> valMap = new HashMap<>(16);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), row);
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), col);
                valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
            getReportProcessPlugin().getSpreadContainer().updateCellValue(Collections.singletonList(valMap));
        }else if("showAdjustRecord".equals(com.getOperation())){
            getReportProcessPlugin().removeRemarkCol("remarkAdjrecord",true);//清除调整批注列
            Boolean isShowAll = Convert.toBool(com.getParam().get(0));
            // Base page JSON is cached per report process. Only isShowAll is overridden before the
            // adjust records are shown again.
            String jsonStr = getView().getPageCache().get("basePageJson_"+getCurrentReportProcessId());
            Map<String, String> pageJson = JSONUtils.parse(jsonStr, HashMap.class);
            pageJson.put("isShowAll",String.valueOf(isShowAll));

            AdjustRecordHelper.showAllRecords(this, getReportProcessPlugin(), pageJson);
        }else if("adjustRecordClick".equals(com.getOperation())){
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            int row = Convert.toInt(com.getParam().get(0));
            int col = Convert.toInt(com.getParam().get(1));
            //setSelection会触发点击事件，所以这里要用 setSelectionsWithoutNotify
            abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
        }else if("adjustRecordHasChanged".equals(com.getOperation())) {
            getReportProcessPlugin().setModified(true);
        }else if ("refreshVersionConstrast".equals(com.getOperation())) {
            new VersionConstrastHelper().versionconstast(this, getReportProcessPlugin(), true);
        }else if ("remarkVersionConstrastColor".equals(com.getOperation()) && !com.getParam().isEmpty()
                && com.getParam().get(0) instanceof VersionConstrastCheckDto) {
            //版本数据对比备注结果单元格背景色
            //清除填充
            getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows" + getReportProcessPlugin().getProcessId(), "");
            getReportProcessPlugin().updateCellColorByVersionConstrast((VersionConstrastCheckDto) com.getParam().get(0),true);
        }else if ("versionConstrastRowClick".equals(com.getOperation()) && com.getParam().size() >= 2) {
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                int row = Convert.toInt(com.getParam().get(0));
                int col = Convert.toInt(com.getParam().get(1));
                abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
            }
        }else if("clearVersionConstrast".equals(com.getOperation())){
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.clearVersionConstrastResult();
            }
        } else if ("removeVersionMark".equals(com.getOperation())) {
            //清除批注列
            AbstractReportPlugin abstractReportPlugin = getReportProcessPlugin();
            if (abstractReportPlugin != null) {
                abstractReportPlugin.removeVersionMark();
            }
        }else {
            RptPluginCommonLogic.getInstance(this).dealMsg(com);
        }
    }


    /**
     * A blank number marks the results of every examine. A non-blank number keeps only that
     * examine's results. When there is no spread manager or no check report, it returns before the
     * existing remark column is removed.
     */
    @Override
    public void examineRemark(String number) {
        if (getReportProcessPlugin().getSpreadManager() == null) {
            return;
        }

        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(getCurrentReportProcessId());
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }

        if (StringUtils.isNotBlank(number)) {
            examineCheckReportV1List = examineCheckReportV1List.stream().filter(x -> x.getExamineNumber().equals(number)).collect(Collectors.toList());
        }

        Set<String> examineNumbers = examineCheckReportV1List.stream().map(x -> x.getExamineNumber()).collect(Collectors.toSet());

        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());

        // The old remark column is cleared before the new check colors are applied, so results
        // from an earlier run do not stay.
        getReportProcessPlugin().removeRemarkCol();
        getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
    }

   @Override
    public void versionConstrastRemark(Object versionConstrastDto) {

        // 标记版本数据对比存在差异的报表单元格
        new VersionConstrastHelper().versionConstrastRemark(versionConstrastDto);

    }

    private String getSortInfoKey() {
        return "sortInfo" + getCurrentReportProcessId();
    }

    protected CommitCommandBGMReport getCommitPlugin(String key) {
	    return new CommitCommandBGMReport(key);
	}

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(
            evt, getModelId(), getView(),
            Sets.newHashSet("exit", "btn_exit")
        );
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(
            evt, getModelId(), getView(),
            Sets.newHashSet("modelswitch", "treepanelswitchrpt")
        );
    }

    private void setCollapsible(String containerKey, String panelKey, boolean collapsible) {
        SplitContainer splitContainerAp = getControl(containerKey);
        splitContainerAp.setCollapse(panelKey, collapsible);
    }

    private boolean isFromAuditPage() {
	    return ApproveUtils.getInstance().isFromAuditPage(this.getView());
    }

    private boolean isFromHasDealPage() {
	    return ApproveUtils.getInstance().isFromHasDealPage(this.getView());
    }

    /**
     * Does nothing unless this page is an approve bill. Keys in inVisibleKeys get !visible and
     * keys in visibleKeys get visible, so passing false flips both groups.
     */
    private void setParentPageItemVisible(boolean visible) {
	    if (!isApproveBill()) {
	        return;
        }

	    IFormView parentView = this.getView().getParentView();

        parentView.setVisible(visible, new String[]{"flexpanelap"});

        Set<String> visibleKeys = new HashSet<>(16);
        Set<String> inVisibleKeys = new HashSet<>(16);
        // 已处理、已驳回
        if (isFromHasDealPage()) {
            inVisibleKeys.add("btn_cancel");
            inVisibleKeys.add("btn_submit");
        }
        // 待处理
        if (isFromAuditPage()) {
            inVisibleKeys.add("btn_cancel");
            // From the to-do page, submit is offered again only when the approve bill is in REJECT
            // status. In every other status it is hidden together with cancel.
            if (ApproveBillStatus.REJECT.getNumber().equals(BgTaskExecuteHelper.getBillStatus(0L, getApproveBillId().longValue()))) {
                // 单据已经被驳回
                visibleKeys.add("btn_submit");
            } else {
                inVisibleKeys.add("btn_submit");
            }
        }

        if (inVisibleKeys.size() != 0) {
            parentView.setVisible(!visible, inVisibleKeys.toArray(new String[0]));
        }
        if (visibleKeys.size() != 0) {
            parentView.setVisible(visible, visibleKeys.toArray(new String[0]));
        }


        // The visibility changes above were made on the parent view, so they are pushed to it
        // explicitly.
        this.getView().sendFormAction(parentView);
        // The split panel can collapse exactly when the parent items are shown.
        setCollapsible("splitcontainerap1", "splitpanelap2", visible);
    }

    /**
     * 操作按钮的事件监听
     *
     * @param args 操作的参数对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
	    super.afterDoOperation(args);
	    String operateKey = args.getOperateKey();
	    switch (operateKey) {
            case "refresh":
                refreshReportList();
                break;
            case "open":
                openSelectRpt(args);
                break;
            case "export":
                openExportDataPage(ReportExportTypeEnum.EXPORT_DATA, false);
                break;
            case "reject":
                // Rejecting the whole bill works through the parent view. Without one, the
                // operation does nothing.
                IFormView parentView = this.getView().getParentView();
                if (parentView == null) {
                    return;
                }

                Map<Long, Long> selectedReportProcessIdMap =
                        ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());

                // Only the report process ids, the keys of the selected map, are passed to the
                // reject page.
                ApproveOptimization.getInstance().openRejectPage(
                        parentView,
                        new ApproveBillEditPlugin().getPluginName(),
                        ApproveOptimization.getInstance().getApproveId(this.getView()),
                        getModelId(),
                        selectedReportProcessIdMap.keySet()
                );
                // The reject page was opened on the parent view, so the action is sent to it from
                // here.
                this.getView().sendFormAction(parentView);
                break;
            case "rejectonreport":
                Map<Long, Long> _selectedReportProcessIdMap =
                        ApproveOptimization.getInstance().getSelectedReportProcessIdSet(this.getView());

                // Unlike "reject", this opens from the current view and hands over this page's
                // plugin name.
                ApproveOptimization.getInstance().openSingleRejectPage(
                        this.getView(),
                        getPluginName(),  // 当前页面是需要关闭的页面
                        ApproveOptimization.getInstance().getApproveId(this.getView()),
                        getModelId(),
                        _selectedReportProcessIdMap.keySet()
                );
                break;
            default:
                break;
        }
    }

    /**
     * Coming from the central list, only rows whose process id is a key of the process-bill map
     * get selected. Otherwise every row is selected. Old selection state is cleared first so
     * earlier rows are not opened too.
     */
    private void openAllRpt() {
        EntryGrid entryGrid = this.getControl("billlist_entity");
        entryGrid.clearEntryState();
        List<Integer> selectRows = new ArrayList<>(16);
        int rowCount = this.getModel().getEntryRowCount("billlist_entity");

        boolean fromCentralList = CentralOptimization.getInstance().isFromCentralList(this.getView());
        if (fromCentralList) {
            Map<String, List<Long>> processBillMap =
                    CentralOptimization.getInstance().getProcessBillMap(this.getView());

            for (int i = 0; i < rowCount; i++) {
                Long processId = ConvertUtils.toLong(getEntryValue("process", "id", i));
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
        } else {
            for (int i = 0; i < rowCount; i++) {
                selectRows.add(i);
            }
        }

        entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
        openSelectRpt();
    }

    /**
     * When the operation carries the EPM_OP_PARAM JSON map, the earlier selection is replaced by
     * the rows whose process id is a key of that map. The JSON is then cached under
     * PROCESS_BILL_MAP. With no parameter, the current selection is opened as it is.
     */
    private void openSelectRpt(AfterDoOperationEventArgs args) {
        Donothing operate = (Donothing) args.getSource();
        OperateOption option = operate.getOption();
        String params = option.getVariableValue(CentralOptimization.EPM_OP_PARAM, "");
        if (StringUtils.isNotEmpty(params)) {
            // 清除之前勾选的行
            EntryGrid entryGrid = this.getControl("billlist_entity");
            entryGrid.clearEntryState();
            // 待打开的行的序号
            List<Integer>selectRows = new ArrayList<>(16);
            // 待打开的行的数据
            Map<String, List<Long>> processBillMap = SerializationUtils.fromJsonString(params, HashMap.class);
            DynamicObjectCollection entity = this.getModel().getEntryEntity("billlist_entity");
            for (int i = 0; i < entity.size(); i++) {
                DynamicObject row = entity.get(i);
                Long processId = row.getLong("process.id");
                // Map keys are process ids as strings, so the long id is turned into text before
                // the lookup.
                if (processBillMap.containsKey(String.valueOf(processId))) {
                    selectRows.add(i);
                }
            }
            entryGrid.selectRowsChanged(selectRows, new ArrayList<>(16));
            this.getPageCache().put(CentralOptimization.PROCESS_BILL_MAP, params);
        }
        openSelectRpt();
    }

    /**
     * Opening goes through the same path as a click on btn_batchopen. The tab select listener is
     * registered before that simulated click.
     */
    private void openSelectRpt() {
        IFormView view = this.getView();
        Tab leftTab = (Tab)view.getControl("reporttab");
        leftTab.addTabSelectListener(this);
        ItemClickEvent event = new ItemClickEvent(this, "btn_batchopen", null);
        this.itemClick(event);
    }

    /**
     * Returns an empty list when the entry is missing. The process field may hold either a
     * DynamicObject or a raw id, so both forms are reduced to a Long.
     */
    private List<Long> getAllProcessIds() {
        List<Long> processIds = new ArrayList<>(16);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("billlist_entity");
        if (entity == null) {
            return processIds;
        }
        entity.forEach(e -> {
            Object fieldValue = e.get("process");
            if (fieldValue instanceof DynamicObject) {
                fieldValue = ((DynamicObject)fieldValue).getLong("id");
            }
            processIds.add(ConvertUtils.toLong(fieldValue));
        });
        return processIds;
    }

    /**
     * 父页面中的操作按钮
     * @param operateKey 父页面对应的操作按钮
     */
    private void invokeParentOperation(String operateKey) {
        getRptPluginCommonLogic().invokeParentOperation(operateKey);
    }

    /**
     * 绑定数据完成后调用
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Status tabs are built after the base binding has run. Then the items in getOnlyBgmd are
        // handled by hideNoBgmdItem.
        getRptPluginCommonLogic().initStatusTabs();
        hideNoBgmdItem();
    }

    @Override
    public Set<String> getOnlyBgmd() {
        // A new set is built on every call, so callers can change it.
        Set<String> items = new HashSet<>();
        //版本数据对比、导出批注列
        items.add("btn_exportvc");
        items.add("btn_versionconstrast");
        return items;
    }

    @Override
    public void afterCommitRpt(Object returnData) {
        // A null return means nothing was submitted, so nothing is shown.
        if (returnData != null) {
            RptSubmitResult returnDataMap = SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
            String operationResultStr = returnDataMap.getOpResult();
            // Workflow status is updated before any message, whether or not an operation result
            // came back.
            workFlowStatusChanged();
            // A serialized operation result is shown in detail. Without one, a plain success
            // notice is shown.
            if (operationResultStr != null) {
                OperationResult operationResult = (OperationResult) SerializationUtils.fromJsonString(operationResultStr, OperationResult.class);
                this.getView().showOperationResult(operationResult);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ApproveBillList_001",
                        "epm-eb-formplugin", new Object[0]));
            }
            // A passive commit message, when present, is shown in addition to the result above.
            String passiveCommitMsg = returnDataMap.getPassiveCommitMsg();
            if (StringUtils.isNotEmpty(passiveCommitMsg)) {
                this.getView().showMessage("", passiveCommitMsg, MessageTypes.Default);
            }
        }
    }

    @Override
    public boolean isNeedMutexLock() {
        // A case-insensitive "false" in the isNeedMutexLock show parameter turns the lock off
        // whatever the report status is. Otherwise the lock is needed only while the cached
        // current_report_status is one of MUTEX_REPORT_STATUS. A missing status never matches, so
        // it returns false.
        if ("false".equalsIgnoreCase((String) getView().getFormShowParameter().getCustomParam("isNeedMutexLock"))) {
            return false;
        }
        if (MUTEX_REPORT_STATUS.contains(getPageCache().get("current_report_status"))) {
            return true;
        }
        return false;
    }

    /**
     * Only a cached "1" means read-only. A missing value means editable.
     */
    private boolean isReadonly() {
	    return "1".equals(getPageCache().get("isreadonly"));
    }

    /**
     * The cached rptreadonly value wins when present. Otherwise it is worked out from the
     * template, and the result is not written back, so it is worked out again on every call.
     */
    private boolean isRptReadonly() {
        String rptReadOnly = getPageCache().get("rptreadonly");
        if (kd.bos.util.StringUtils.isEmpty(rptReadOnly)) {
            DynamicObject templateDynamicObj = getTemplateDynamicObj();
            if (templateDynamicObj == null) {
                rptReadOnly = "0";
            } else {
                // The report counts as read-only only when the template is not itself isreadonly
                // and does have rptreadonly set. For example, isreadonly=true with
                // rptreadonly=true still gives "0".
                boolean isRptReadOnly = !templateDynamicObj.getBoolean("isreadonly")
                        && templateDynamicObj.getBoolean("rptreadonly");
                rptReadOnly = isRptReadOnly ? "1" : "0";
            }
        }

        return "1".equals(rptReadOnly);
    }
}
