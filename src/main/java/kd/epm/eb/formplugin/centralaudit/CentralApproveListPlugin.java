/*
 * Shows the centralized-approval reports handed to this form as a process-to-approval-bill map.
 * The map arrives Base64-serialized in the "approveMap" custom parameter. With "openAll" set, the
 * approval bill form is embedded in "billpanel". Otherwise the "entryentity" grid gets one row per
 * process/bill pair, and toolbar buttons act on the selected rows, grouped by process id. The
 * embedded child page id is cached under "childPage", and the cached "firstLoad" flag chooses
 * between showing a new bill form and sending an "open" request to the existing child through the
 * "app_optimize" operation.
 */
package kd.epm.eb.formplugin.centralaudit;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.approveBill.CentralBillRptSubmitHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.CentralBillType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;

public class CentralApproveListPlugin extends AbstractFormPlugin implements SearchEnterListener {

    private final static Log log = LogFactory.getLog(CentralApproveListPlugin.class);


    /**
     * Process id to approval bill ids. getApproveMap fills it on first use and reuses it
     * afterwards; nothing here resets it.
     */
    private Map<Long, List<Long>> approveMap;

    /**
     * Display-name cache keyed "billId!processId". The three-argument getTemplateName fills it
     * during batchSubmit's check step, and the two-argument overload only reads it, so a name
     * resolves there only if that pair was checked first.
     */
    private Map<String, String> tempName;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks go to itemClick, Enter in the search box to search, and grid hyperlink
        // clicks to hyperLinkClick.
        this.addItemClickListeners("toolbarap");
        Search search = (Search) getControl("searchap");
        search.addEnterListener(this);

        EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 处理流程报表
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The flag picks the mode for the whole form: the embedded bill view with every process at
        // once, or the list grid.
        boolean openAll = Convert.toBool(customParams.get("openAll"));
        if (openAll) {
            this.loadReportPanelData();
        } else {
            this.loadListPanelData();
        }
    }

    private void loadReportPanelData() {
        // 从自定义参数中获取流程-单据的数据，然后弹出报表界面
        Map<Long, List<Long>> approveMap = this.getApproveMap();
        // Uses the full map from the custom parameters, not a selection.
        this.loadReportPanelData(approveMap);
    }

    private void loadReportPanelData(Map<Long, List<Long>> processBillMap) {
        // An empty map leaves both panels as they are. This happens, for example, when btn_open is
        // clicked with no rows selected, because getSelectedData then returns an empty map.
        if (processBillMap.size() == 0) {
            return;
        }
        this.getView().setVisible(false, "listpanel");
        this.getView().setVisible(true, "billpanel");
        // isFirstLoad clears the cached flag on its first call. The first open therefore shows a
        // new bill form, and later opens pass the JSON map to the already embedded child.
        // closedCallBack sets the flag back to true when the child closes.
        if (this.isFirstLoad()) {
            this.loadMainApproveBill(processBillMap);
        } else {
            this.invokeChildOperation("open", SerializationUtils.toJsonString(processBillMap));
        }
    }

    private void loadMainApproveBill(Map<Long, List<Long>> processBillMap) {
        // Flattens bill ids from every process. A bill listed under two processes appears twice;
        // the log line dedupes through a HashSet.
        List<Long> billIds = new ArrayList<>(16);
        processBillMap.forEach((key, value) -> {
            billIds.addAll(value);
        });

        log.info("CentralApproveListPlugin_bills: {}", new HashSet<>(billIds));
        // 判断是否有审批单据
        if(billIds.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("审批单据不存在，查看归口报表失败。", "CentralApproveListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 取子单据的父单据，如果没有父，就是自身
        Long curBill = billIds.get(0);
        // Only the first bill decides which approval bill form opens. A parent id of 0 keeps the
        // bill itself, otherwise its parent is opened.
        Map<Long, Long> parentApproveBills = ApproveBillHelper.getParentApproveBills(Sets.newHashSet(curBill));
        if (parentApproveBills.get(curBill) != 0) {
            curBill = parentApproveBills.get(curBill);
        }
        Map<String, Object> map = new HashMap<>(16);
        // 单据编码
        map.put("formId", "eb_approvebill");
        // 审批单的pkId
        map.put("pkId", String.valueOf(curBill));
        // 打开单据界面，右侧报表例表
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(map);
        // 自定义参数
        Map<String, String> definedCustoms = new HashMap<>(16);
        // The child receives the whole process-bill map as JSON, so it can list every report and
        // not just those of the bill it opened on.
        definedCustoms.put(CentralOptimization.PROCESS_BILL_MAP, SerializationUtils.toJsonString(processBillMap));
        // 是否展开全部
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean openAll = Convert.toBool(customParams.get("openAll"));
        definedCustoms.put(CentralOptimization.CENTRAL_LIST_OPEN_ALL, String.valueOf(openAll));
        //  放入自身参数
        formShowParameter.setCustomParam(CentralOptimization.DEFINED_CUSTOMS, SerializationUtils.toJsonString(definedCustoms));
        formShowParameter.setCustomParam(CentralOptimization.FROM_CENTRAL_LIST, true);
        // The bill form is embedded in the billpanel container. Its close comes back under action
        // id "close", which closedCallBack handles.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("billpanel");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
        this.getView().showForm(formShowParameter);
        String pageId = formShowParameter.getPageId();
        // Stored so getChildView can find the embedded page for later invokeChildOperation calls.
        this.putCache("childPage", pageId);
    }

    private void loadListPanelData() {
        // Clears the grid first, so refresh, search and close callbacks rebuild it instead of
        // appending rows.
        this.getModel().deleteEntryData("entryentity");
        this.getView().setVisible(false, "billpanel");
        this.getView().setVisible(true, "listpanel");
        // Process and bill ids are gathered up front so that template info, bill info, auditors
        // and unsubmitted report ids each load in one batch call before the row loop.
        Set<Long> processIds = new HashSet<>(16);
        Set<Long> bills = new HashSet<>(16);
        Map<Long, List<Long>> approveMap = this.getApproveMap();
        // The list panel is already visible and emptied, so an empty map shows an empty grid.
        if (approveMap.size() == 0) {
            return;
        }
        approveMap.forEach((key, value) -> {
            processIds.add(key);
            bills.addAll(value);
        });

        Map<Long, BasedataPojo> processInfos = ApproveUtils.getInstance().getTemplateInfoByProcessIds(processIds);
        Map<Long, ApproveBillInfo> approveBillInfoMap = ApproveBillHelper.loadBillInfo(new QFilter[]{new QFilter("id", "in", bills)});
        Map<Long, String> auditors = this.getCentralAuditors(bills);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // 组织维
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());

        // Text cached by search. It filters rows by a case-sensitive substring of either the
        // composed number or the composed name; for example, "A01" keeps a row numbered
        // "A01【1001】".
        String searchText = this.getCache("searchText", String.class);
        Map<Long, Set<Long>> notSubmitRptProcessIds = CentralBillRptSubmitHelper.getNotSubmitRptProcessIds(bills);
        for (Map.Entry<Long, List<Long>> entry : approveMap.entrySet()) {
            Long process = entry.getKey();
            BasedataPojo templateInfo = processInfos.get(process);
            // Pairs are silently dropped when the process has no template info, the bill has no
            // info, or the bill's central org is not a member of the Entity dimension in the
            // bill's org view.
            if (templateInfo == null) {
                continue;
            }
            List<Long> approveBills = entry.getValue();
            for (Long approveBill : approveBills) {
                ApproveBillInfo approveBillInfo = approveBillInfoMap.get(approveBill);
                if(approveBillInfo == null){
                    continue;
                }
                Long centralOrgId = approveBillInfo.getCentralOrgId();
                Member member = dimension.getMember(approveBillInfo.getOrgViewId(), centralOrgId);
                if(member == null){
                    continue;
                }

                // For example, template name "Budget" and member name "Sales" give
                // "Budget【Sales】"; the number column is built the same way from the numbers.
                String name = String.format("%s【%s】", templateInfo.getName(), member.getName());
                String number = String.format("%s【%s】", templateInfo.getNumber(), member.getNumber());
                if(StringUtils.isNotEmpty(searchText) ){
                    if(!number.contains(searchText) && !name.contains(searchText)){
                        continue;
                    }
                }
                // 单据状态
                String status = approveBillInfo.getBillStatus();
                /*
                 * 子单据中该报表已提交时，显示为已提交
                 */
                Set<Long> notSubmitRptProcessIdSet = notSubmitRptProcessIds.getOrDefault(approveBill, new HashSet<>(16));
                // A child bill whose report status is INCOMPLETE can already have this particular
                // report submitted. When the process is not in that bill's unsubmitted set, the
                // row shows SUBMIT instead of the bill status. A bill absent from the map counts
                // as having nothing unsubmitted.
                if (CentralBillType.Child == approveBillInfo.getCentralBillType()
                        && BgTaskStateEnum.INCOMPLETE.getNumber().equals(approveBillInfo.getStatus4Rpt())
                        && !notSubmitRptProcessIdSet.contains(process)) {
                    status = ApproveBillStatus.SUBMIT.getNumber();
                }
                // Rows follow approveMap's iteration order, with bills in list order within each
                // process.
                int curIndex = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("number", number, curIndex);
                this.getModel().setValue("reportname", name, curIndex);
                this.getModel().setValue("status", status, curIndex);
                this.getModel().setValue("entity", member.getId(), curIndex);
                // getCentralAuditors puts an entry for every bill, possibly an empty string, so
                // the default only covers bills missing from that map.
                this.getModel().setValue("auditor", auditors.getOrDefault(approveBill, ""), curIndex);
                this.getModel().setValue("process", process, curIndex);
                this.getModel().setValue("approvebill", approveBill, curIndex);
            }
        }
    }

    /**
     * For each bill, the bill id as a string is the workflow business key. Current approvers are
     * used when there are any. Otherwise the approval history is scanned, and the user names are
     * joined with ";".
     */
    private Map<Long, String> getCentralAuditors(Set<Long> bills) {
        Map<Long, String> auditorMap = new HashMap<>(16);
        if (bills == null || bills.size() == 0) {
            return auditorMap;
        }
        for (Long bill : bills) {
            String businessKey = String.valueOf(bill);
            List<Long> auditors = WorkflowServiceHelper.getApproverByBusinessKey(businessKey);

            // 审批完成后，自动取不到审批人
            if (auditors.size() == 0) {
                List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
                // Walks the record groups from last to first, so the most recent decided group
                // supplies the names.
                for (int i = allApprovalRecord.size() - 1; i >= 0; i--) {
                    IApprovalRecordGroup approvalRecordGroup = allApprovalRecord.get(i);
                    String groupDecisionType = approvalRecordGroup.getGroupDecisionType();
                    // 没有审批完成前的各个节点，略过
                    if ("wait".equals(groupDecisionType) || "submit".equals(groupDecisionType)) {
                        continue;
                    }
                    List<IApprovalRecordItem> children = approvalRecordGroup.getChildren();
                    if (children == null || children.size() == 0) {
                        continue;
                    }
                    for (IApprovalRecordItem child : children) {
                        Long userId = child.getUserId();
                        if (userId != null) {
                            auditors.add(userId);
                        }
                    }
                    // Stops after the first qualifying group, so only the latest decision's users
                    // are reported.
                    break;
                }
            }

            List<Map<String, Object>> userInfoByID = UserServiceHelper.getUserInfoByID(auditors);
            List<String> userNames = userInfoByID.stream()
                    .map(e -> e.getOrDefault("name", "").toString())
                    .collect(Collectors.toList());
            // For example, two users named Li and Wang give "Li;Wang"; no user ids give an empty
            // string.
            auditorMap.put(bill, String.join(";", userNames));
        }
        return auditorMap;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_open":
                // Opens the selected pairs in the embedded bill panel.
                loadReportPanelData(getSelectedData());
                break;
            case "btn_approve":
                ApproveOptimization.getInstance().batchApprove(getView(), "entryentity", this.getPluginName(), this.getModelId());
                break;
            case "btn_export":
                this.exportData();
                break;
            case "btn_downloadlist":
                // 打开 下载列表页面
                ApproveOptimization.getInstance().openDownloadPage(this.getView(), this.getModelId());
                break;
            case "btn_viewopinion":
                // 查看审批意见
                Long processId = ApproveOptimization.getInstance().getSelectReportId(this.getView(), "entryentity");
                if(processId == null){
                    return;
                }
                // The bill id comes from the focused row, not from the selection.
                ApproveOptimization.getInstance().viewApproveOpinion(getView(),processId, (Long)getFocusEntryValue("entryentity", "approvebill", "id"), this.getModelId(), this.getPluginName(), null);
                break;
            case "btn_viewchart":
                this.viewFlowChart(this.getSelectedData());
                break;
            case "btn_refresh":
                this.loadListPanelData();
                break;
            case "btn_submit":
                // The grid is rebuilt after submitting, so the status column reflects reports and
                // bills just submitted.
                this.batchSubmit(this.getSelectedData());
                this.loadListPanelData();
                break;
            default:
                break;
        }
    }

    private void viewFlowChart(Map<Long, List<Long>> selectedData) {
        if(selectedData.size() == 0){
            return;
        }

        Set<Long> bills = new HashSet<>(16);
        selectedData.values().forEach(bills:: addAll);
        // Bills are deduped, so several processes on one bill are accepted. For example, rows
        // (P1,B1) and (P2,B1) pass, while (P1,B1) and (P1,B2) get the tip.
        if(bills.size() != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择同属一张单据的报表。", "", "", new Object[0]));
            return;
        }

        WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), bills.iterator().next());
    }

    /**
     * Works in three steps: check each selected report, mark partial selections as submitted, then
     * run one submit operation on bills whose unsubmitted reports are all selected. Every outcome
     * is reported through showOperationResult.
     */
    private void batchSubmit(Map<Long, List<Long>> selectedData) {
        if(selectedData.size() == 0){
            return;
        }
        // 转换为单据-流程
        Map<Long, List<Long>> processBillMap = new HashMap<>(16);
        Set<Long> bills = new HashSet<>(16);
        Set<Long> processIds = new HashSet<>(16);
        // Inverts the selection into bill-to-processes. For example, {P1:[B1,B2], P2:[B1]} becomes
        // {B1:[P1,P2], B2:[P1]}.
        selectedData.forEach((key, value) -> {
            processIds.add(key);
            bills.addAll(value);
            value.forEach(e -> {
                List<Long> processIdList = processBillMap.computeIfAbsent(e, k -> new ArrayList<>(16));
                processIdList.add(key);
            });
        });


        // 提交报表可能不完全相同
        Map<Long, Set<Long>> notSubmitRptProcessIds = CentralBillRptSubmitHelper.getNotSubmitRptProcessIds(bills);
        // 需要提交的
        Map<Long, Set<Long>> toSubmitRptProcessIds = new HashMap<>(16);
        Map<Long, ApproveBillInfo> approveBillInfoMap = ApproveBillHelper.loadBillInfo(new QFilter[]{new QFilter("id", "in", bills)});
        Map<Long, String> processRefTemplateName = ApproveUtils.getInstance().getProcessRefTemplateName(processIds);
        // Errors are keyed by display name, so two pairs with the same name keep only the last
        // message; successes are a set of names.
        Map<String, String> errMessages = new HashMap<>(16);
        Map<String, Set<String>> successInfos = new HashMap<>(16);
        Set<String> successInfo = new HashSet<>(16);

        // 第一步，可提交校验
        for (Map.Entry<Long, List<Long>> entry : processBillMap.entrySet()) {
            Long billId = entry.getKey();
            ApproveBillInfo approveBillInfo = approveBillInfoMap.get(billId);
            if(approveBillInfo == null){
                continue;
            }
            List<Long> processIdList = entry.getValue();
            if(processIdList == null){
                continue;
            }
            for (Long processId : processIdList) {
                // Resolves and caches the pair's name in tempName. Steps two and three read that
                // cache through the two-argument overload.
                String name = getTemplateName(approveBillInfo, processRefTemplateName, processId);
                // 此单据，处理流程需要提交的差异报表
                Set<Long> notSubmitProcessIds = notSubmitRptProcessIds.get(billId);
                // A report is submittable only when the bill status is REJECT or SAVE, the report
                // status is INCOMPLETE, UNPREPARED or TEMPSAVE, and the process is in the bill's
                // unsubmitted set. Any other pair gets the already-submitted message.
                if(!(ApproveBillStatus.REJECT.getNumber().equals(approveBillInfo.getBillStatus()) || ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus()))
                        || !(BgTaskStateEnum.INCOMPLETE.getNumber().equals(approveBillInfo.getStatus4Rpt())
                        || BgTaskStateEnum.UNPREPARED.getNumber().equals(approveBillInfo.getStatus4Rpt())
                        || BgTaskStateEnum.TEMPSAVE.getNumber().equals(approveBillInfo.getStatus4Rpt()))
                        || notSubmitProcessIds == null || notSubmitProcessIds.size() == 0
                        || !notSubmitProcessIds.contains(processId)){
                    errMessages.put(name, ResManager.loadKDString("报表已提交或已完成，不需要提交", "CommitCheck_18", "epm-eb-formplugin", new Object[0]));
                    continue;
                }
                Set<Long> toSubmitProcessIds = toSubmitRptProcessIds.computeIfAbsent(billId, k -> new HashSet<>(16));
                toSubmitProcessIds.add(processId);
            }
        }

        // 第二步，提交报表
        List<Long> toSubmitBills = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> entry : toSubmitRptProcessIds.entrySet()) {
            Long billId = entry.getKey();
            Set<Long> toSubmitProcessIds = entry.getValue();
            Set<Long> notSubmitProcessIds = notSubmitRptProcessIds.get(billId);
            if(notSubmitProcessIds == null){
                continue;
            }
            ApproveBillInfo approveBillInfo = approveBillInfoMap.get(billId);
            if(approveBillInfo == null){
                continue;
            }
            // 未提交的报表，需要全部提交,提交过的报表，无需处理（相同）
            if(toSubmitProcessIds.containsAll(notSubmitProcessIds)){
                toSubmitBills.add(billId);
                continue;
            }
            // 其余报表处理
            CentralBillRptSubmitHelper.markRptSubmit(billId, toSubmitProcessIds);
            toSubmitProcessIds.forEach(e -> {
                successInfo.add(getTemplateName(billId, e));
            });
        }


        // 第三步，提交单据
        if(toSubmitBills.size() != 0){
            OperateOption op = OperateOption.create();
            // Every bill goes through the standard eb_approvebill submit operation in one call,
            // with the option variable fromApprove set to "true".
            op.setVariableValue("fromApprove", "true");
            OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "eb_approvebill", toSubmitBills.toArray(), op);
            if(!operationResult.isSuccess()){
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                boolean existErr = false;
                // Each error or validation item is traced back to its bill by primary key, and
                // every selected report of that bill receives the item's message.
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    Long billId = ConvertUtils.toLong(iOperateInfo.getPkValue());
                    Set<Long> toSubmitProcessIds = toSubmitRptProcessIds.getOrDefault(billId, new HashSet<>(16));
                    toSubmitProcessIds.forEach(e ->{
                        errMessages.put(getTemplateName(billId, e), iOperateInfo.getMessage());
                    });
                    existErr = true;
                }
                // When no per-bill item exists but the result has a general message, that message
                // goes to every report of every submitted bill.
                if(!existErr && StringUtils.isNotEmpty(operationResult.getMessage())){
                    for (Long toSubmitBill : toSubmitBills) {
                        Set<Long> toSubmitProcessIds = toSubmitRptProcessIds.getOrDefault(toSubmitBill, new HashSet<>(16));
                        toSubmitProcessIds.forEach(e ->{
                            errMessages.put(getTemplateName(toSubmitBill, e), operationResult.getMessage());
                        });
                    }
                }
            }else{
                // On success, all selected reports of each submitted bill are listed as submitted.
                for (Long toSubmitBill : toSubmitBills) {
                    Set<Long> toSubmitProcessIds = toSubmitRptProcessIds.getOrDefault(toSubmitBill, new HashSet<>(16));
                    toSubmitProcessIds.forEach(e ->{
                        successInfo.add(getTemplateName(toSubmitBill, e));
                    });
                }
            }
        }

        // The success group is added only if something succeeded, so an all-failure run shows only
        // errors.
        if(successInfo.size() != 0){
            successInfos.put(ResManager.loadKDString("已提交","","", new Object[0]), successInfo);
        }

        String opName = ResManager.loadKDString("提交","","", new Object[0]);
        CentralAppBillService.getInstance()
                .showOperationResult(opName, successInfos, errMessages, this.getView(), this.getPluginName());
    }

    /**
     * Builds "template【org member name】" for a bill/process pair and caches it under
     * "billId!processId"; for example, bill 100 and process 7 give key "100!7". An empty cached
     * value counts as missing, so a pair whose member is not found is looked up again on each
     * call.
     */
    private String getTemplateName(ApproveBillInfo approveBillInfo, Map<Long, String> processRefTemplateName, Long processId) {
        if(tempName == null){
            tempName = new HashMap<>(16);
        }
        String signKey = approveBillInfo.getBillId() + "!" + processId;
        String name = tempName.getOrDefault(signKey, "");
        if(StringUtils.isEmpty(name)){
            Long centralOrgId = approveBillInfo.getCentralOrgId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
            Member member = dimension.getMember(approveBillInfo.getOrgViewId(), centralOrgId);
            if(member != null){
                name = String.format("%s【%s】", processRefTemplateName.getOrDefault(processId, ""), member.getName());
            }
            tempName.put(signKey, name);
        }
        return name;
    }

    /**
     * Read-only lookup: it returns "" for pairs that the three-argument overload has not resolved.
     */
    private String getTemplateName(Long approveBillId, Long processId) {
        if(tempName == null){
            return "";
        }
        String signKey = approveBillId + "!" + processId;
        return tempName.getOrDefault(signKey, "");
    }

    /**
     * Export needs every selected row to belong to one bill. That bill id and its process ids go
     * to the export page, whose close returns under "reportExportAddActionId".
     */
    private void exportData() {
        Map<Long, List<Long>> selectedData = this.getSelectedData();
        if(selectedData.size() == 0){
            return;
        }
        // Keying by bill collapses duplicates, so one map entry means exactly one bill is
        // selected.
        Map<Long, List<Long>> processBillMap = new HashMap<>(16);
        selectedData.forEach((key, value) -> {
            value.forEach(e -> {
                List<Long> processIdList = processBillMap.computeIfAbsent(e, k -> new ArrayList<>(16));
                processIdList.add(key);
            });
        });
        if(processBillMap.size() != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择同属一张单据的报表。", "", "", new Object[0]));
            return;
        }

        Map.Entry<Long, List<Long>> next = processBillMap.entrySet().iterator().next();
        ApproveOptimization.getInstance().openExportPageFromList(getView(),new CloseCallBack(this, "reportExportAddActionId"), next.getKey(),  next.getValue(), getModelId());
    }

    /**
     * Groups the selected rows as process id to bill ids, in the order processes first appear. An
     * empty selection shows a tip and returns an empty map, which every caller treats as a no-op.
     */
    private Map<Long, List<Long>> getSelectedData() {
        Map<Long, List<Long>> selectedData = new LinkedHashMap<>(16);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        if(selectedRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择操作数据", "", "", new Object[0]));
            return selectedData;
        }
        for (int selectedRow : selectedRows) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", selectedRow);
            long processId = rowEntity.getLong("process.id");
            List<Long> approveBills = selectedData.computeIfAbsent(processId, k -> new ArrayList<>());
            approveBills.add(rowEntity.getLong("approvebill.id"));
        }

        return selectedData;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // A hyperlink opens only its own row's process/bill pair in the bill panel, ignoring the
        // selection.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        Long processId = (Long) this.getEntryValue("process", "id", rowIndex);
        Long approveBillId = (Long) this.getEntryValue("approvebill", "id", rowIndex);
        Map<Long, List<Long>> selectedData = new HashMap<>(16);
        selectedData.put(processId, Collections.singletonList(approveBillId));
        // 进入报表填报
        this.loadReportPanelData(selectedData);
    }


    @Override
    public Long getModelId(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object model = formShowParameter.getCustomParam("model");
        return ConvertUtils.toLong(model);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // Caching the text keeps the filter for later refreshes and close callbacks; empty text
        // removes the filter.
        this.putCache("searchText", text);
        this.loadListPanelData();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // "close" means the embedded bill form was closed. In openAll mode there is no list to
        // fall back to, so the whole form closes. Otherwise the first-load flag resets so the next
        // open shows a fresh form, and the list is rebuilt.
        if("close".equals(actionId)){
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            boolean openAll = Convert.toBool(customParams.get("openAll"));
            if(openAll){
                this.getView().close();
            }else{
                this.putCache("firstLoad", true);
                this.loadListPanelData();
            }
        }else if("reportExportAddActionId".equals(actionId)){
            // The export page's return data is handed to the shared close handler.
            ApproveOptimization.getInstance().handleCloseCallback(this.getView(), this.getModelId(), closedCallBackEvent.getReturnData());

        }else if("btn_batchapprove".equals(actionId) && ApproveOptimization.getInstance().isApproveConfirm(closedCallBackEvent.getReturnData())){
            this.getView().showSuccessNotification(ResManager.loadKDString("审批成功", "ReportPreparationListPlugin_46", "epm-eb-formplugin", new Object[0]));
            this.loadListPanelData();
        }
    }

    /**
     * Deserializes the Base64 "approveMap" parameter once. A missing parameter or a null result
     * gives an empty map, so callers never receive null.
     */
    private Map<Long, List<Long>> getApproveMap() {
        if (approveMap == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object approveMapJson = customParams.get("approveMap");
            if (approveMapJson != null) {
                approveMap = SerializationUtils.deSerializeFromBase64(approveMapJson.toString());
            }
            if (approveMap == null) {
                approveMap = new HashMap<>(16);
            }
        }
        return approveMap;
    }

    private IFormView getChildView() {
        String childPageId = this.getCache("childPage", String.class);
        return this.getView().getView(childPageId);
    }

    private void invokeChildOperation(String opKey, String param) {
        // Nothing happens when no child page can be found under the cached id.
        IFormView childView = this.getChildView();
        if (childView == null) {
            return;
        }
        OperateOptionPrivate optionPrivate = new OperateOptionPrivate();
        // 传递操作参数
        optionPrivate.setVariableValue(CentralOptimization.EPM_OP_PARAM, param);
        optionPrivate.setVariableValue("epm_op", opKey);
        childView.invokeOperation("app_optimize", optionPrivate);
        this.getView().sendFormAction(childView);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (!"app_optimize".equals(operateKey)) {
            return;
        }
        Donothing operate = (Donothing) afterDoOperationEventArgs.getSource();
        OperateOption option = operate.getOption();
        String opKey = option.getVariableValue("epm_op");
        if (CentralOptimization.SHOW_CENTRAL_LIST.equals(opKey)) {
            this.loadListPanelData();
        }
    }

    /**
     * Defaults to true when nothing is cached, and clears the flag when reading true, so only the
     * first call after a reset returns true.
     */
    private boolean isFirstLoad() {
        Boolean firstLoad = this.getCache("firstLoad", Boolean.class, () -> true);
        if (firstLoad) {
            this.putCache("firstLoad", false);
        }
        return firstLoad;
    }

}
