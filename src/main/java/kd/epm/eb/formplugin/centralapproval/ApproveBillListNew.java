/*
 * Backs a tree list of central approval bills for the model chosen in the model field, and the
 * toolbar actions that work on the selected rows. On creation, and again whenever the model
 * changes or the list is refreshed, it builds one map of field values per approval bill the
 * current user may see. A bill is visible when the user is a model admin, has approval records on
 * it, or created it. The maps are sorted by bill number, newest first, and written as read-only
 * tree rows. Toolbar clicks either act at once or go through a confirmation or popup whose result
 * returns through confirmCallBack or closedCallBack. Un-audit and invalidate both pull in the
 * child bills of the accepted parents, stop their workflows, and undo data and delete references
 * inside an OLAP transaction before the source apply bills are reset.
 */
package kd.epm.eb.formplugin.centralapproval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.bos.workflow.bpmn.model.AuditTask;
import kd.bos.workflow.bpmn.model.CallActivity;
import kd.bos.workflow.bpmn.model.EndEvent;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.bpmn.model.FlowElementsContainer;
import kd.bos.workflow.bpmn.model.SequenceFlow;
import kd.bos.workflow.bpmn.model.Variable;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;
import kd.bos.workflow.form.operate.flowchart.AbstractViewFlowchart;
import kd.epm.eb.business.applybill.util.ApplyBillAttachmentHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applybill.util.BgApplySplitUtil;
import kd.epm.eb.business.applybill.util.CustomSelectUtil;
import kd.epm.eb.business.centralapproval.ApproveBillUtil;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.rejectbill.RejectBillService;
import kd.epm.eb.business.utils.WorkFlowUtil;
import kd.epm.eb.common.applybill.AdjustShowTypeEnum;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.DecpRowData;
import kd.epm.eb.common.applybill.DecpStepData;
import kd.epm.eb.common.applybill.DecpStepManager;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.AppBillStatusEnum;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.centralapproval.ApproveBillEntry;
import kd.epm.eb.common.centralapproval.CentralAppShowInfo;
import kd.epm.eb.common.centralapproval.CustomSelectGroup;
import kd.epm.eb.common.centralapproval.CustomShowParam;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.applybill.util.BgApplyLockUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.transaction.OlapTX;
import kd.epm.eb.olap.transaction.OlapTXHandle;

/**
 * The plugin keeps no state of its own beyond static constants; the row chosen for decomposition
 * is passed between the toolbar click and the popup callback only through the page cache.
 */
public class ApproveBillListNew extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Key of the tree grid that every operation here reads from. Each row carries pid, id and pkid
     * taken from the bill, and pkid is the value used to reload the bill from the database.
     */
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";
    private static final String MODEL = "model";
    private static final String TOOLBAR_AP = "toolbarap";
    /**
     * Page cache key for a JSON map holding billid and billno. showDecomposeForm writes it before
     * the scheme list opens, and createBgDecomposeBill reads it when the list closes, because the
     * callback has no other way to know which bill was chosen.
     */
    private static final String CACHE_SELECT_ROW = "cache_selectRow";
    private static final Log log = LogFactory.getLog(ApproveBillListNew.class);



    /**
     * Wires three inputs: a hyperlink click on a tree row opens that bill, F7 on the model field
     * gets a model filter, and toolbar items are sent to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册超链接事件
        EntryGrid entryGrid = this.getControl(TREE_ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);

        this.addF7SelectListener(this, MODEL);
        this.addItemClickListeners(TOOLBAR_AP);
    }

    /**
     * The model must be set before initData runs, because getInitData reads the bill scope from
     * the model field; the grid is then disabled so the loaded rows are read-only.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initModel();
        this.initData();
        this.setEntryGridEnable();
        this.getModel().setDataChanged(true);
        this.getView().updateView(TREE_ENTRY_ENTITY);
    }

    /**
     * A null id from the saved user selection leaves the field untouched, and so does zero. With
     * the field empty, getModelId returns 0 and getInitData shows the no-permitted-model tip
     * instead of loading rows.
     */
    private void initModel() {
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL, false);
        if(modelId == null){
            return;
        }
        if (modelId != 0) {
            this.getModel().setValue(MODEL, modelId);
        }
    }

    /**
     * Turns the row maps from getInitData into grid rows. An empty result leaves the grid as it
     * is, so the caller must already have cleared old rows, as refreshList does.
     */
    private void initData() {
        long beforeTime = System.currentTimeMillis();
        List<Map<String, Object>> initData = this.getInitData();
        if (initData.size() == 0) {
            return;
        }
        long time = System.currentTimeMillis();
        log.info("getInitData(initData) ---- costTime: " + (time - beforeTime) + "ms");
        // Sorts by bill number in descending string order, with null numbers last. For example
        // "CA-003", "CA-010" and "CA-001" come out as "CA-010", "CA-003", "CA-001".
        Collections.sort(initData, Comparator.comparing(objectMap -> (String) objectMap.getOrDefault("billno", ""),
                Comparator.nullsLast(Comparator.reverseOrder())));
        Set<Integer> rows = new HashSet<>(16);
        initData.forEach(e -> {
            // One new row per map. Each map key is used as the field key on that row, so the keys
            // built in getInitData must match grid field names.
            int newEntryRow = this.getModel().createNewEntryRow(TREE_ENTRY_ENTITY);
            e.forEach((key, value) -> {
                // A splitcentralizapproveno entry, if present, is never written to the row.
                if("splitcentralizapproveno".equals(key)){
                    return;
                }
                this.getModel().setValue(key, value, newEntryRow);
            });
            // Rows whose split column holds the check mark are parent bills that have children;
            // their indexes are collected so that cell can be coloured afterwards.
            if("✔".equals(e.get("splitcentralizapprove"))){
                rows.add(newEntryRow);
            }
        });
        log.info("setValue(initData) ---- costTime: " + (System.currentTimeMillis() - time) + "ms");
        EntryGrid entryGrid = getControl(TREE_ENTRY_ENTITY);
        setTreeEntryEntityStyle(rows);
        // Resets the grid to its first page and rebinds, so the freshly created rows are shown
        // from the top.
        AbstractGrid.GridState entryState = entryGrid.getEntryState();
        entryState.setCurrentPageIndex(1);
        entryGrid.bindData(null);
    }

    /**
     * Builds one CellStyle per given row index, colouring only the splitcentralizapprove cell
     * green; an empty set applies an empty style list.
     */
    private void setTreeEntryEntityStyle(Set<Integer> rows){
        EntryGrid entryGrid = getControl(TREE_ENTRY_ENTITY);
        ArrayList<CellStyle> cellStyles = new ArrayList<>(16);
        for(Integer i : rows){
            CellStyle cellStyle = new CellStyle();
            cellStyle.setFieldKey("splitcentralizapprove");
            cellStyle.setForeColor("green");
            cellStyle.setRow(i);
            cellStyles.add(cellStyle);
        }
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * 获取初始化数据
     *
     * @return
     */
    private List<Map<String, Object>> getInitData() {

        // Works in two passes over the model's approval bills. The first pass builds a summary per
        // bill id (collect entities, audit entities and source numbers) and records every parent
        // id. The second pass filters by visibility and builds each row, borrowing the summary of
        // the parent bill for child bills.
        long time = System.currentTimeMillis();
        List<Map<String, Object>> initData = new ArrayList<>(16);
        Long modelId = this.getModelId();
        // With no model selected, getModelId gives 0; the tip is shown and an empty list is
        // returned, so initData adds no rows.
        if (modelId == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("无有权限的体系。", "ApproveBillListNew_0", "epm-eb-formplugin"));
            return initData;
        }
        getUserId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        QFilter qFilter = new QFilter(MODEL, QCP.equals, modelId);
        ApproveBillUtil instance = ApproveBillUtil.getInstance();
        CentralAppBillService appBillService = CentralAppBillService.getInstance();
        // Bills are loaded in descending id order, and workflow status for all of them is fetched
        // in one batch call keyed by bill id as a string, which the second pass reads per bill.
        List<ApproveBill> approveBills = instance.getApproveBills(qFilter, "id desc");
        Map<String, List<BizProcessStatus>> processStatus = WorkflowServiceHelper
                .getBizProcessStatus(
                        approveBills.stream().map(e -> e.getId().toString()).toArray(String[]::new));

        long time1 = System.currentTimeMillis();

        log.info("prepareData(getInitData) ---- costTime: " + (time1 - time) + "ms");
        Set<Long> parentIds = new HashSet<>(16);
        HashMap<Long, Map<String, Object>> approveBillHashMap = new HashMap<>(16);
        //找出所有父单据


        for (ApproveBill approveBill : approveBills) {
            //找到该模型对应的维度
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(approveBill.getBizModelId());
            // Each entry adds to three sets: central entities (flag true), audit entities (flag
            // false) and source bill numbers, which depend on whether the bill is a collect audit.
            // Because they are sets, values repeated across entries appear once.
            Map<String, Object> data = new HashMap<>(16);
            List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
            Set<String> centralEntities = new HashSet<>(16);
            Set<String> entities = new HashSet<>(16);
            Set<String> sourceBillNos = new HashSet<>(16);
            boolean isCollectAudit = instance.isCollectAudit(approveBill);
            approveBillEntries.forEach(e -> {
                appBillService.setEntryEntityField(e, centralEntities, modelCacheHelper,
                        true, dimViewMap);
                appBillService.setEntryEntityField(e, entities, modelCacheHelper,
                        false, dimViewMap);
                appBillService.setBillNo(e, sourceBillNos, isCollectAudit);
            });

            data.put("billno", approveBill.getBillNo());
            // The sets are joined with ";", so {"E1","E2"} becomes "E1;E2", in no fixed order
            // because the sets are hash sets.
            data.put("collectentity", String.join(";", centralEntities));
            data.put("auditentity", String.join(";", entities));
            data.put("source", String.join(";", sourceBillNos));
            approveBillHashMap.put(approveBill.getId(),data);
            // A nonzero parent id marks its parent as having children; the second pass uses this
            // to decide which bills get the check mark.
            if(approveBill.getParentId()!=null && approveBill.getParentId()!=0L){
                parentIds.add(approveBill.getParentId());
            }
        }

        // Second pass, which builds the visible rows.
        for (ApproveBill approveBill : approveBills) {
            //找到该模型对应的维度
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByBusModel(approveBill.getBizModelId());

            long loopTime1 = System.currentTimeMillis();
            Map<String, Object> data = new HashMap<>(16);
            // Approval records are fetched once per bill and used three times: for the visibility
            // check, for the dealer text and for the current-node text.
            List<IApprovalRecordItem> recordItems = this.getInApproveRecords(approveBill);
            long loopTime2 = System.currentTimeMillis();
            log.info("getInApproveRecords(getInitData) ---- costTime: " + (loopTime2 - loopTime1) + "ms");
            List<IApprovalRecordItem> filterItems = this.getItemsByCurUser(recordItems);
            // Visibility rule: a model admin sees every bill; anyone else sees a bill only if at
            // least one approval record belongs to them or they created it.
            if(!appBillService.isModelAdmin(modelId) && filterItems.size() == 0 && !this.isReporter(approveBill)){
                continue;
            }
            data.put("pid", approveBill.getParentId());
            // id and pkid both hold the bill id; pkid is the value the toolbar actions and the
            // hyperlink read back.
            data.put("id", approveBill.getId());
            data.put("pkid", approveBill.getId());
            data.put("billno", approveBill.getBillNo());
            data.put("billname", approveBill.getName());
            data.put("billstatus", approveBill.getBillStatus().getNumber());
            data.put("reportentity", approveBill.getReportEntity());
            data.put("modifier", approveBill.getModifier());
            data.put("submitdate", approveBill.getCreateDate());
            data.put("lastmodifydate", approveBill.getModifyDate());

            // dataId picks whose first-pass summary this row borrows: the bill's own id by
            // default, or the parent id for a child bill.
            Long dataId = approveBill.getId();
            if(!approveBill.isHasSubitems()){
                dataId = approveBill.getId();
            }
            // A bill that is a parent in this model and is flagged as having sub-items shows the
            // check mark in the split column.
            if(parentIds.contains(approveBill.getId()) && approveBill.isHasSubitems()){
                data.put("splitcentralizapprove", "✔");
                dataId = approveBill.getId();
            }

            // For a child bill, the summary comes from the parent. When a central organisation is
            // set, the split column shows that entity member's name, looked up in the entity view
            // of the bill's business model; if no member is found the column stays empty.
            if(approveBill.getParentId()!=0L && approveBill.getParentId()!=null){
                dataId = approveBill.getParentId();
                if(!approveBill.getCentralorg().equals(0L) && approveBill.getCentralorg()!=null){
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dimViewMap.get(SysDimensionEnum.Entity.getNumber()), approveBill.getCentralorg());
                    if(member!=null){
                        String deptName = member.getName();
                        data.put("splitcentralizapprove", deptName);
                    }
                }
            }


            // For a child bill the source column shows the parent's bill number, while a top-level
            // bill shows its own source numbers. Example: child bill 7 with parent 3 gets the bill
            // number of bill 3 as its source, and the entity columns of bill 3. With no summary
            // found, these columns stay empty.
            Map<String, Object> billData = approveBillHashMap.get(dataId);
            if(billData != null){
                if(approveBill.getParentId()!=0L && approveBill.getParentId()!=null){
                    data.put("source", billData.get("billno"));
                }else{
                    data.put("source", billData.get("source"));
                }
                data.put("collectentity", billData.get("collectentity"));
                data.put("auditentity", billData.get("auditentity"));
            }

            long loopTime3 = System.currentTimeMillis();
            log.info("setFixValues(getInitData) ---- costTime: " + (loopTime3 - loopTime2) + "ms");
            String dealer = this.getDealer(recordItems);
            long loopTime6 = System.currentTimeMillis();
            log.info("dealerInfo(getInitData) ---- costTime: " + (loopTime6 - loopTime3) + "ms");
            Set<String> dealNodes = new HashSet<>(16);
            List<BizProcessStatus> bizProcessStatuses = processStatus.get(approveBill.getId().toString());
            Set<String> currentNodes = new HashSet<>(16);
            String currentNodeName = this.getCurrentNode(recordItems);
            // Only the first status entry is read, and its current node names are split on commas.
            // A node is kept unless it already appears inside the dealer text. Example: dealer
            // "Review/U1" and nodes "Review,Sign" keep only "Sign".
            if (bizProcessStatuses != null && bizProcessStatuses.size() != 0) {
                String[] nodes = bizProcessStatuses.get(0).getCurrentNodeName().split(",");
                for (String node : nodes) {
                    //当前节点和处理人节点必然不能一样，相同时使用处理人节点
                    if (StringUtils.isEmpty(dealer)) {
                        dealNodes.add(node);
                        currentNodes.add(node);
                    } else if (StringUtils.isNotEmpty(dealer) && !dealer.contains(node)) {
                        dealNodes.add(node);
                        currentNodes.add(node);
                    }
                }
            }
            // The current-node column joins the names from the records with the kept nodes, using
            // "; ". With "Review" from the records and "Sign" kept, it becomes "Review; Sign";
            // with neither, the column is not set.
            if (StringUtils.isEmpty(currentNodeName)) {
                if (currentNodes.size() != 0) {
                    data.put("curnode", String.join("; ", currentNodes));
                }
            } else {
                data.put("curnode", currentNodes.size() == 0 ? currentNodeName
                        : currentNodeName + "; " + String.join("; ", currentNodes));
            }
            // The dealer column is built the same way, so the example above gives "Review/U1;
            // Sign".
            if (StringUtils.isEmpty(dealer)) {
                if (dealNodes.size() != 0) {
                    data.put("dealer", String.join("; ", dealNodes));
                }
            } else {
                data.put("dealer", dealNodes.size() == 0 ? dealer : dealer + "; " + String.join("; ", dealNodes));
            }
            long loopTime5 = System.currentTimeMillis();
            log.info("planAndDealers(getInitData) ---- costTime: " + (System.currentTimeMillis() - loopTime5) + "ms");
            initData.add(data);
            log.info("OneLoop(getInitData) ---- costTime: " + (System.currentTimeMillis() - loopTime1) + "ms");
        }
        log.info("allLoop(getInitData) ---- costTime: " + (System.currentTimeMillis() - time1) + "ms");
        return initData;
    }

    /**
     * True when the current user created the bill.
     */
    private boolean isReporter(ApproveBill approveBill){
        Long userId = getUserId();
        return userId.equals(approveBill.getCreator());
    }

    /**
     * Keeps only the records whose user id equals the current user's; records with a null user id
     * are dropped, and an empty input gives an empty list.
     */
    private List<IApprovalRecordItem> getItemsByCurUser(List<IApprovalRecordItem> recordItems){
        List<IApprovalRecordItem> items = new ArrayList<>(16);
        if(recordItems.size() != 0 ){
            for(IApprovalRecordItem recordItem : recordItems){
                Long userId = recordItem.getUserId();
                if(userId == null || !userId.equals(this.getUserId())){
                    continue;
                }
                items.add(recordItem);
            }
        }
        return items;
    }

    /**
     * 获取过滤器
     *
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        // Only the model field gets the model filter; other F7 fields open unfiltered here.
        if (key.equals(MODEL)) {
            PluginUtils.setModelFilter(event, this.getView());
        }
    }

    /**
     * 获取自定义参数方案
     *
     * @param filterItems
     * @param pkId
     * @return 自定义参数
     */
    private Set<String> getPlanNumsInWorkFlow(List<IApprovalRecordItem> filterItems, Long pkId) {
        // Finds the custom parameter plans of the workflow step the current user just handled. It
        // takes the next user task node of the bill's process. For each incoming flow whose source
        // activity appears in the user's records, it reads the process variable named after that
        // source node's number. No next node, or a null node, gives an empty set.
        Set<String> planNums = new HashSet<>(16);
        Set<String> activityIds = filterItems.stream().map(IApprovalRecordItem::getActivityId)
                .collect(Collectors.toSet());
        List<Map<String, Object>> nextNode = WorkflowServiceHelper
                .getNextUserTaskNodeByBusinessKey(String.valueOf(pkId));
        if (nextNode == null || nextNode.size() == 0) {
            return planNums;
        } else {
            FlowElement flowElement = (FlowElement) nextNode.get(0).get("nextNode");
            if(flowElement == null){
                return planNums;
            }
            FlowElementsContainer parentContainer = flowElement.getParentContainer();
            // Variables are read from the process that contains the next node.
            List<Variable> variables = ((kd.bos.workflow.bpmn.model.Process) parentContainer).getVariables();
            List<SequenceFlow> incomingFlows = null;
            // Incoming flows are read from an audit task or an end event; any other node type is
            // treated as a call activity.
            if (flowElement instanceof AuditTask) {
                incomingFlows = ((AuditTask) flowElement).getIncomingFlows();
            } else if (flowElement instanceof EndEvent) {
                incomingFlows = ((EndEvent) flowElement).getIncomingFlows();
            } else {
                incomingFlows = ((CallActivity) flowElement).getIncomingFlows();
            }
            for (SequenceFlow incomingFlow : incomingFlows) {
                FlowElement sourceFlowElement = incomingFlow.getSourceFlowElement();
                String activityId = sourceFlowElement.getId();
                if (activityIds.contains(activityId)) {
                    planNums.addAll(getPlansInVariable(sourceFlowElement.getNumber(), variables));
                }
            }
            return planNums;
        }
    }

    /**
     * 获取自定义参数
     *
     * @param number
     * @param variables
     * @return
     */
    private Set<String> getPlansInVariable(String number, List<Variable> variables) {
        // Uses the default value of the first variable whose name equals the node number, split on
        // commas, so "P01,P02" gives {"P01","P02"}. With no matching variable, or a null default,
        // the set is empty.
        Set<String> retPlans = new HashSet<>(16);
        Object planObj = null;
        for (Variable variable : variables) {
            if (number.equals(variable.getName())) {
                planObj = variable.getDefaultValue();
                break;
            }
        }
        if (planObj != null) {
            retPlans.addAll(Arrays.asList(planObj.toString().split(",")));
        }
        return retPlans;
    }

    /**
     * Groups assignees by activity name into text such as "Review/U1、U2". Each assignee is trimmed
     * and cut at the first "|", so "U1|x" becomes "U1". The group set is created before the null
     * check, so an activity with only null assignees still appears as "Review/". Groups are joined
     * with ";", and an empty list gives null.
     */
    private String getDealer(List<IApprovalRecordItem> recordItems) {
        if (recordItems.size() == 0) {
            return null;
        }
        List<String> dealers = new ArrayList<>(16);
        Map<String, Set<String>> dealerMap = new HashMap<>(16);
        for (IApprovalRecordItem recordItem : recordItems) {
            String activityName = recordItem.getActivityName();
            Set<String> dealerSet = dealerMap.computeIfAbsent(activityName, k -> new HashSet<>(16));
            if(recordItem.getAssignee() == null){
                continue;
            }
            dealerSet.add(recordItem.getAssignee().trim().split("\\|")[0]);

        }
        dealerMap.forEach((key, value) -> dealers.add(key + "/" + String.join("、", value)));
        return String.join(";", dealers);
    }

    /**
     * Returns the distinct activity names joined with ";", or null for an empty list; getInitData
     * treats null and empty alike.
     */
    private String getCurrentNode(List<IApprovalRecordItem> recordItems) {
        if (recordItems.size() == 0) {
            return null;
        }
        Set<String> nodeNames = new HashSet<>(16);
        for (IApprovalRecordItem recordItem : recordItems) {
            String activityName = recordItem.getActivityName();
            nodeNames.add(activityName);

        }
        return String.join(";", nodeNames);
    }

    /**
     * 获取流程审批记录
     *
     * @param approveBill
     * @return
     */
    private List<IApprovalRecordItem> getInApproveRecords(ApproveBill approveBill) {
        // Collects the items of every record group for the bill, using the bill id as the business
        // key. Cancelled bills skip the lookup and return an empty list.
        List<IApprovalRecordItem> records = new ArrayList<>(16);
        AppBillStatusEnum billStatus = approveBill.getBillStatus();
        // 已作废的单据没有审批记录
        if (AppBillStatusEnum.CANCEL == billStatus) {
            return records;
        }
        String businessKey = String.valueOf(approveBill.getId());
        List<IApprovalRecordGroup> allApprovalRecord = WorkFlowUtil.getAllApprovalRecord(businessKey);
        for (IApprovalRecordGroup iApprovalRecordGroup : allApprovalRecord) {
            List<IApprovalRecordItem> children = iApprovalRecordGroup.getChildren();
            for (IApprovalRecordItem child : children) {
                records.add(child);
            }
        }
        return records;
    }

    /**
     * 获取审批单关联的流程方案
     *
     * @param approveBill
     * @return
     */
    private Set<String> getPlanInBill(ApproveBill approveBill) {
        // Reads the process plans stored on the bill for the current user; if the map is absent or
        // has no entry for this user, an empty set is returned.
        Set<String> plans = new HashSet<>(16);
        Map<Long, Set<String>> centralProcessPlan = approveBill.getCentralProcessPlan();
        if (centralProcessPlan == null) {
            return plans;
        }
        Set<String> processPlans = centralProcessPlan.get(this.getUserId());
        return processPlans == null ? plans : processPlans;
    }

    /**
     * 设置审批单列表的编辑状态
     */
    private void setEntryGridEnable() {
        this.getView().setEnable(false, TREE_ENTRY_ENTITY);
    }

    /**
     * 体系改变后，需要刷新列表
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change of the model field is handled: it saves the new choice as the user's
        // default and reloads the list.
        String name = e.getProperty().getName();
        if (MODEL.equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is read.
            ChangeData changeData = changeSet[0];
            // 获取修改前的体系
            Object oldValue = changeData.getOldValue();
            long model_old = 0;
            if (oldValue != null) {
                model_old = ((DynamicObject) oldValue).getLong("id");
            }
            // When the field had no model before, such as on its first assignment, nothing is
            // reloaded here.
            if (model_old == 0) {
                return;
            }
            // 获取修改后的体系
            Object newValue = changeData.getNewValue();
            long model_new = 0;
            if (newValue != null) {
                model_new = ((DynamicObject) newValue).getLong("id");
            }
            // The model cannot be cleared. The old value is written back; if that assignment
            // raises this event again, its old value is empty and the earlier check returns, so it
            // does not loop.
            if (model_new == 0) {
                // 体系不允许清空，设置回原来的值
                this.getModel().setValue(MODEL, model_old);
                return;
            }
            // 将选中的默认体系的将会保存到缓存中
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), model_new);
            //刷新列表
            this.refreshList();
        }
    }

    /**
     * 刷新列表
     */
    private void refreshList(){
        // 删除原有的数据, 重新获取表单数据
        this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
        // The tree rows are deleted before initData runs, because initData only appends rows.
        this.getModel().updateCache();
        this.initData();
    }

    /**
     * 超链接事件监听，打开审批单详情界面，存在多个可选组织时先弹出组织选择界面
     *
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Opens the bill in the focused row. A missing pkid or a bill that no longer exists raises
        // an error. The page id is this view's page id plus "_" plus the pkid, the same id
        // openApproveBillPage uses, so clicking a bill already open brings its tab forward instead
        // of opening another.
        super.hyperLinkClick(event);
        int focusRow = this.getFocusRow();
        Object pkId = this.getModel().getValue("pkid", focusRow);
        if (pkId == null) {
            throw new KDBizException(ResManager.loadKDString("主键为空，请检查。", "ApproveBillListNew_2", "epm-eb-formplugin"));
        }
        if(!CentralAppBillService.getInstance().checkExist("eb_centralappbill", "id", pkId)){
            throw new KDBizException(ResManager.loadKDString("该单据已不存在，请检查。","ApproveBillListNew_3", "epm-eb-formplugin"));
        }
        String pageId = this.getView().getPageId() + "_" + pkId;
        IFormView childFormView = this.getView().getView(pageId);
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
            return;
        }
        Long rowId = IDUtils.toLong(pkId);
        ApproveBill approveBill = ApproveBillUtil.getInstance()
                .getApproveBill(new QFilter("id", QCP.equals, rowId));
        CustomSelectGroup group = new CustomSelectGroup();
        // A user without root permission on the bill's model, whose plans resolve to more than one
        // selectable entity, is first asked to choose one; the chosen values come back through
        // closedCallBack under "select_entity".
        if (approveBill != null
                && !ModelServiceHelper.isUserHasRootPermByModel(this.getUserId(), approveBill.getModel())
                && this.isExistMultiApproveEntity(approveBill, group)) {
            this.openApproveBillOrgSelPage(group);
            return;
        }
        this.openApproveBillPage(pkId, null, null);
    }

    /**
     * Opens the bill form in a new main tab. The centralPlans and templates parameters are added
     * as JSON only when both sets are given, which happens only on the entity-selection path.
     */
    private void openApproveBillPage(Object pkId, Set<Long> centralPlans, Set<Long> templates) {
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "eb_centralappbill");
        openParameter.put("pkId", pkId.toString());
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setShowTitle(true);
        if (centralPlans != null && templates != null) {
            formShowParameter.setCustomParam("centralPlans", SerializationUtils.toJsonString(centralPlans));
            formShowParameter.setCustomParam("templates", SerializationUtils.toJsonString(templates));
        }

        String pageId = this.getView().getPageId() + "_" + pkId;
        formShowParameter.setPageId(pageId);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 如果审批单据上的审批方案对应的流程方案不是同一个
     * 则需要用户在多条流程中选择一条
     */
    private void openApproveBillOrgSelPage(CustomSelectGroup group) {
        // Shows the given group in the custom selection page; its close callback id
        // "select_entity" sends the result to dealRetEntity.
        List<CustomSelectGroup> groups = new ArrayList<>(16);
        groups.add(group);
        CustomSelectUtil instance = CustomSelectUtil.getInstance();
        CustomShowParam customShowParam = instance.createCustomShowParam(groups,
                ResManager.loadKDString("请选择组织", "ApproveBillListNew_4", "epm-eb-formplugin"), null, 16);
        FormShowParameter customPageParameter = instance.getCustomPageParameter(customShowParam);
        customPageParameter.setCloseCallBack(new CloseCallBack(this, "select_entity"));
        this.getView().showForm(customPageParameter);
    }

    /**
     * 判断审批单据上的审批方案是否存在不同的发起人方案
     *
     * @param approveBill
     * @param group
     * @return
     */
    private boolean isExistMultiApproveEntity(ApproveBill approveBill, CustomSelectGroup group) {
        // filterGroupItems fills the caller's group from the bill's plans, and the caller reuses
        // that filled group for the selection page; the result is true only with two or more
        // items.
        Set<String> approvePlans = this.getPlanOfApproveBill(approveBill);
        Long modelId = approveBill.getModel();
        CentralAppBillService.getInstance().filterGroupItems(group, approvePlans, modelId);
        return group.getCustomSelectItems().size() > 1;
    }

    /**
     * 获取审批单关联和审批中审批方案的总集合
     *
     * @param approveBill
     * @return
     */
    private Set<String> getPlanOfApproveBill(ApproveBill approveBill) {
        // Starts from the plans stored on the bill for the current user and adds the workflow
        // plans of steps that user handled; with no records by this user, only the stored plans
        // are returned.
        Set<String> plans = this.getPlanInBill(approveBill);
        List<IApprovalRecordItem> recordItems = this.getInApproveRecords(approveBill);
        List<IApprovalRecordItem> filterItems = this.getItemsByCurUser(recordItems);
        if (filterItems.size() == 0) {
            return plans;
        }
        plans.addAll(this.getPlanNumsInWorkFlow(filterItems, approveBill.getId()));
        return plans;
    }

    private int getFocusRow() {
        EntryGrid entryGrid = this.getControl(TREE_ENTRY_ENTITY);
        // The focus row is the last row clicked, which is not always one of the checked rows.
        return entryGrid.getEntryState().getFocusRow();
    }

    /**
     * 是否选中了数据
     *
     * @param selectRows
     * @return
     */
    private boolean checkSelectRows(List<Integer> selectRows) {
        // Appends the selected row indexes to the caller's list, so the list acts as an out
        // parameter. It shows a tip and returns false when nothing is selected.
        EntryGrid entryGrid = this.getControl(TREE_ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要操作的行。", "ApproveBillListNew_5", "epm-eb-formplugin"));
            return false;
        }
        for (int row : rows) {
            selectRows.add(row);
        }
        return true;
    }

    /**
     * Passes only when exactly one row is selected; several selected rows show a tip instead.
     */
    private boolean checkSelectSingleRow(List<Integer> selectRows) {
        if (!this.checkSelectRows(selectRows)) {
            return false;
        }
        if (selectRows.size() != 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选中一条数据。", "ApproveBillListNew_6", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取选择的模型id
     *
     * @return
     */
    @Override
    public Long getModelId() {
        // Returns 0, never null, when the model field is empty or does not hold an object; callers
        // test for 0 as meaning no model.
        long modelId = 0;
        Object value = this.getModel().getValue(MODEL);
        if (value instanceof DynamicObject) {
            DynamicObject modelDyn = (DynamicObject) value;
            modelId = modelDyn.getLong("id");
        }
        return modelId;
    }

    /**
     * 工具按钮事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Un-audit and invalidate only show a confirmation here; the work runs in confirmCallBack,
        // keyed by the callback ids "unaudit" and "invalid".
        switch (itemKey) {
            case "btn_audit":
                this.openApproverPage();
                break;
            case "btn_unaudit":
                List<Integer> selectedRows = new ArrayList<>(16);
                // Un-audit requires a single row before it confirms, but unAuditApproveBill reads
                // the selection again after confirmation and accepts several rows.
                if(!this.checkSelectSingleRow(selectedRows)){
                    break;
                }
                this.getView().showConfirm(ResManager.loadKDString(
                        "反审核将回滚该单据上的修改并删除该单据及关联信息，是否确定？",
                        "ApproveBillListNew_31",
                        "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("unaudit", this));
                break;
            case "btn_adjrecord":
                this.openAppAdjPage();
                break;
            case "btn_decompose":
                this.showDecomposeForm();
                break;
            case "btn_viewchart":
                this.viewChart();
                break;
            case "btn_updatestatus":
                this.updateBillStatus();
                break;
            // Invalidate confirms without checking the selection; invalidBill checks it after
            // confirmation.
            case "btn_invalid":
                this.getView().showConfirm(ResManager.loadKDString(
                        "作废将回滚该单据上的修改并删除该单据关联信息，是否确定？",
                        "ApproveBillListNew_32",
                        "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("invalid"));
                break;
            case "btn_refresh":
                this.refreshList();
                break;
            case "btn_del":
                this.deleteBill();
                break;
             //单据解锁
            case "btn_cleanup":
                this.refreshCleanup();
                break;
            default:
                break;
        }
    }

    /**
     * 释放单据锁
     */
    private void refreshCleanup() {
        // Releases locks for the selected rows. Each row's bill number is turned back into a bill
        // id by a query, numbers with no matching bill are dropped, and the ids are passed as
        // strings. The success tip is shown even when no id was found.
        EntryGrid entryGrid = this.getControl(TREE_ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows == null || rows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要操作的行。",
                            "ApproveBillListNew_5", "epm-eb-formplugin"));
            return;
        }
        DynamicObjectCollection treeEntryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(TREE_ENTRY_ENTITY);
        List<String> idList = Arrays.stream(rows)
                .mapToObj(row -> (String) ((DynamicObject) treeEntryEntity.get(row)).getString("billno"))
                .map(billno -> QueryServiceHelper.queryOne("eb_centralappbill", "id",
                        new QFilter[]{new QFilter("billno", QCP.equals, billno)}))
                .filter(Objects::nonNull)
                .map(id -> String.valueOf(id.getLong("id")))
                .collect(Collectors.toList());

        BgApplyLockUtils.removeMutuallyExclusiveObject(idList);
        this.getView().showSuccessNotification(ResManager.loadKDString("锁释放成功。",
                "ApproveBillListNew_41", "epm-eb-formplugin"));
    }


    /**
     * 弹窗回调
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null return value means the popup closed without a result, and nothing is done.
        // Otherwise the action id decides between creating decomposition bills and opening the
        // bill with a chosen entity.
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        String key = evt.getActionId();
        if ("eb_decomposescheme".equals(key)) {
            ListSelectedRowCollection returnDataList = (ListSelectedRowCollection) returnData;
            this.createBgDecomposeBill(returnDataList);
        }else if("select_entity".equals(key)){
            this.dealRetEntity(returnData);
        }
    }

    /**
     * The service fills the scheme and template id sets from the returned map, and the bill opened
     * is the one in the focus row, so the focus must not have moved while the popup was open.
     */
    private void dealRetEntity(Object returnData){
        if(!(returnData instanceof Map)){
            return;
        }
        Set<Long> schemeIds = new HashSet<>(16);
        Set<Long> templates = new HashSet<>(16);
        Map<String, Object> retMap = (Map<String, Object>) returnData;
        CentralAppBillService.getInstance().dealRetEntity(retMap, schemeIds, templates, this.getModelId());
        int focusRow = this.getFocusRow();
        Object pkId = this.getModel().getValue("pkid", focusRow);
        this.openApproveBillPage(pkId, schemeIds, templates);
    }

    /**
     * 创建预算分解单
     *
     * @param listSelectedRows
     */
    private void createBgDecomposeBill(ListSelectedRowCollection listSelectedRows) {
        // Only the first chosen scheme is used. The bill id comes from the page cache written by
        // showDecomposeForm, so this path depends on that method having run first.
        if (listSelectedRows == null || listSelectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择预算分解方案。", "ApproveBillListNew_7", "epm-eb-formplugin"));
        }
        Map<String, String> selRowData = (Map<String, String>) SerializationUtils
                .fromJsonString(this.getPageCache().get(CACHE_SELECT_ROW), Map.class);
        Long billId = Long.parseLong(selRowData.get("billid"));
        long schemeId = (long) listSelectedRows.get(0).getPrimaryKeyValue();
        DynamicObject schemeDy = BusinessDataServiceHelper
                .loadSingle(schemeId, "eb_decomposescheme");
        ApproveBill approveBill = ApproveBillUtil.getInstance()
                .getApproveBill(new QFilter("id", QCP.equals, billId));
        // 判断状态是否是已审核，不是不能生成分解单
        AppBillStatusEnum billStatus = approveBill.getBillStatus();
        // Decomposition bills can only come from an audited approval bill.
        if (AppBillStatusEnum.AUDITED != billStatus) {
            throw new KDBizException(
                    ResManager.loadKDString("当前单据未完成审核。", "ApproveBillListNew_8", "epm-eb-formplugin"));
        }
        List<DynamicObject> bgDecomposeDys = this.createBgDecomposeBillsNew(schemeDy, approveBill);
        // A scheme with no rows in its first step yields no bills; this is reported as done
        // without saving anything.
        if (bgDecomposeDys.size() == 0) {
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("预算分解操作已完成。", "ApproveBillListNew_9", "epm-eb-formplugin"));
            return;
        }
        // A duplicate check across the new bills runs before anything is saved; any message stops
        // the save by raising it as an error.
        String checkResult = BgApplySplitUtil.getInstance().checkCreateBillsRepeat(
                bgDecomposeDys, approveBill.getModel());
        // 判断是否存在生成的分解单重复的情况，如果存在重复的，提示用户，并不继续处理
        if (StringUtils.isNotEmpty(checkResult)) {
            throw new KDBizException(checkResult);
        }
        // The bills are saved in one call, and their numbers are joined with "," for both the
        // notification and the log entry.
        SaveServiceHelper.save(bgDecomposeDys.toArray(new DynamicObject[0]));
        String billNos = bgDecomposeDys.stream()
                .map(tem -> tem.getString("billnumber"))
                .collect(Collectors.joining(","));
        this.getView().showSuccessNotification(ResManager
                .loadResFormat("预算分解成功生成%1张分解单，单号详细：%2。", "ApproveBillListNew_10",
                        "epm-eb-formplugin", bgDecomposeDys.size(), billNos));
        // 增加日志记录 ---- decompose
        this.writeLog(null, "decompose", new MultiLangEnumBridge(
                        "预算分解", "ApproveBillListNew_33", "epm-eb-formplugin"),
                new MultiLangEnumBridge(
                        "单据：%1$s分解成功，生成 %2$s 张分解单，单号详情：%3$s。", "ApproveBillListNew_34", "epm-eb-formplugin"),
                approveBill.getBillNo(), String.valueOf(bgDecomposeDys.size()), billNos);
    }

    /**
     * 创建分解单（数据为内存数据，不是数据库）
     *
     * @param decomposeScheme
     * @param approveBill
     * @return 绑定多个单据的分解单集合
     */
    private List<DynamicObject> createBgDecomposeBillsNew(DynamicObject decomposeScheme, ApproveBill approveBill) {

        // Only the first step of the scheme is used, and one bill is built in memory for each of
        // its row entries, using that row's order organisation, split organisation and persons in
        // charge. The approval bill's apply scheme is looked up once and shared by all of them.
        DecpStepManager stepManager = BgApplySplitUtil.getInstance().getStepDatasBySchemeObj(decomposeScheme);

        DecpStepData stepData = stepManager.getStepDataByIndex(0);// 获取第一步
        List<DynamicObject> bgDecomposeDys = new ArrayList<>(16);
        DynamicObject bgApplyScheme = this.getBgAppSchemeId(approveBill);
        for (DecpRowData rowData : stepData.getRowDataList()) { // 遍历承担组织的个数生成分解单
            Long splitOrgId = rowData.getDecpOrgId();
            DynamicObject newBgDecomposeDy = BgApplySplitUtil.getInstance().createBgDecomposeBillNew(null,
                    stepData.getNumber(), decomposeScheme.getLong("id"),
                    rowData.getOrderOrgId(), splitOrgId, rowData.getChargePersonsId(), approveBill, bgApplyScheme, true, "");
            bgDecomposeDys.add(newBgDecomposeDy);
        }
        return bgDecomposeDys;
    }

    /**
     * 获取审批单对应的预算申报方案
     *
     * @param approveBill
     * @return
     */
    private DynamicObject getBgAppSchemeId(ApproveBill approveBill) {
        return BgApplyBillUtils.getInstance().getBgAppSchemeObj(approveBill);
    }






    /**
     * 更新状态
     */
    private void updateBillStatus(){
        // Sets every selected bill that is found by id to SUBMITTED, whatever its current status,
        // and saves them in one call; the grid is not reloaded here.
        List<Integer> selectRows = new ArrayList<>(16);
        if(!this.checkSelectRows(selectRows)){
            return;
        }
        Set<Object> pkIds = selectRows.stream()
                .map(e -> this.getModel().getValue("pkid", e))
                .collect(Collectors.toSet());
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance()
                .getApproveBills(new QFilter("id", QCP.in, pkIds));
        approveBills.forEach(e -> e.setBillStatus(AppBillStatusEnum.SUBMITTED));
        if(approveBills.size() != 0){
            ApproveBillUtil.getInstance().save(approveBills);
        }
    }

    /**
     * 作废
     */
    private void invalidBill() {
        // Sorts the selected rows into accepted, rejected and child rows. It then cancels the
        // accepted bills together with their children inside one OLAP transaction, resets their
        // source apply bills outside it, and reports the result and writes a log.
        List<Integer> selectRows = new ArrayList<>(16);
        if (!this.checkSelectRows(selectRows)) {
            return;
        }
        Map<String, String> errInfos = new HashMap<>(16);
        Long modelId = this.getModelId();
        CentralAppBillService instance = CentralAppBillService.getInstance();

        List<Long> pkIds = new ArrayList<>(16);
        Set<String> billNos = new HashSet<>(16);
        Set<String> errBillNos = new HashSet<>(16);
        Set<Long> billIds = new HashSet<>(16);

        Set<String> hasParentIdBillNos = new HashSet<>(16);
        // A row already audited or cancelled is rejected: a child row goes to the child-bill
        // message and a top-level row to the status message. A row referenced by a collect bill,
        // or a child bill found in the database, is rejected with its own message in errInfos.
        selectRows.forEach(e2 -> {
            // 判断选中的单据是否已经审核或作废
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, e2);
            String billStatus = entryRowEntity.getString("billstatus");
            String billNo = entryRowEntity.getString("billno");
            long id = entryRowEntity.getLong("id");
            String parentId = entryRowEntity.get("pid").toString();
            if (AppBillStatusEnum.AUDITED.getNumber().equals(billStatus)
                    || AppBillStatusEnum.CANCEL.getNumber().equals(billStatus)) {


                if(StringUtils.isNotEmpty(parentId) && !"0".equals(parentId)){
                    hasParentIdBillNos.add(billNo);
                }else{
                    errBillNos.add(billNo);
                }


                return;
            }
            else if (this.isInHzBill(billNo, modelId, errInfos) || this.isSubBill(entryRowEntity.getLong("pkid"), billNo, errInfos)) {
                return;
            }
            pkIds.add(entryRowEntity.getLong("pkid"));
            billNos.add(billNo);
            billIds.add(id);
        });

        // The children of accepted bills are appended to pkIds and billNos, so their workflows are
        // stopped and their data undone with the parent; billIds keeps only the rows selected
        // directly.
        this.setSubBillPkids(pkIds, billNos);

        // Workflows are stopped before the transaction opens, so a later rollback does not restart
        // them.
        instance.stopWorkFlowProcess(pkIds.stream().map(s -> String.valueOf(s)).collect(Collectors.toList()));

        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and(new QFilter("billno", QCP.in, billNos));
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance().getApproveBills(qFilter);
        // Bill numbers must be unique within the model; a repeated number would make toMap throw.
        Map<String, ApproveBill> approveBillMap = approveBills.stream()
                .collect(Collectors.toMap(ApproveBill::getBillNo, e2 -> e2));
        // Data rollback, deletion of references, reject data and attachments, and setting the
        // bills to CANCEL all share one transaction. Any exception marks it for rollback, is
        // logged, and is thrown again.
        try (OlapTXHandle txHandle = OlapTX.required("invalidBill")) {
            try {
                // 回滚单据操作
                this.rollBackData(billNos, approveBillMap, modelId);
                // 获取审批单关联的拒绝批次号
                Map<String, Set<String>> refBillNumMap = RejectBillService.getInstance()
                        .getBhNumbersBySpNumbers(billNos);
                // 将所有的拒绝批次号转换到set集合中（不然会有重复单号）
                Set<String> refBillNums = new HashSet<>(16);
                // Several approval bills can share reject batch numbers, so they are merged into
                // one set before deletion.
                refBillNumMap.values().forEach(refBillNums::addAll);
                instance.deleteBillAndReferences(billIds, billNos, refBillNums, this.getModelId(), false);
                // 删除拒绝参考的数据
                RejectBillService.getInstance().deleteRejectDataBySpNumbers(billNos, this.getModelId());
                // 删除审批单据的附件信息
                ApplyBillAttachmentHelper.removeApproveBillAttachments(billNos, this.getModelId());
                //更新单据状态
                approveBills.forEach(e2 -> e2.setBillStatus(AppBillStatusEnum.CANCEL));
                ApproveBillUtil.getInstance().save(approveBills);
            } catch (Exception e) {
                txHandle.markRollback();
                log.error(e);
                throw e;
            }
        }

        ApproveBillUtil approveBillUtil = ApproveBillUtil.getInstance();
        Set<String> sourceBillNos = new HashSet<>(16);
        // After the transaction, the source bill numbers of the cancelled bills are collected, and
        // the matching apply bills get status "A". If the plain save returns nothing, saveOperate
        // is tried with the same objects.
        for (ApproveBill approveBill : approveBills) {
            List<ApproveBillEntry> approveBillEntries = approveBill.getApproveBillEntries();
            boolean isCollectAudit = approveBillUtil.isCollectAudit(approveBill);
            approveBillEntries
                    .forEach(e2 -> instance.setBillNo(e2, sourceBillNos, isCollectAudit));
        }
        DynamicObject[] applyBills = BusinessDataServiceHelper
                .load("eb_bgapplybill", "billstatus", new QFilter[]{
                        new QFilter("billnumber", QCP.in, sourceBillNos)});
        for (int i = 0; i < applyBills.length; i++) {
            applyBills[i].set("billstatus", "A");
        }
        Object[] result = SaveServiceHelper.save(applyBills);
        if (result == null || result.length == 0) {
            SaveServiceHelper.saveOperate("eb_bgapplybill", applyBills);
        }
        Map<String, Set<String>> successInfo = new HashMap<>(16);
        if (billNos.size() != 0) {
            successInfo.put(ResManager.loadResFormat("已作废单据", "ApproveBillListNew_11",
                    "epm-eb-formplugin"), billNos);
        }

        // Child rows that were already audited or cancelled get the message that child bills
        // cannot be invalidated.
        if(hasParentIdBillNos.size() > 0 ){
            String msg = ResManager.loadKDString("不能作废归口审核子单据。", "ApproveBillListNew_42", "epm-eb-formplugin");
            errInfos.putAll(hasParentIdBillNos.stream().collect(Collectors.toMap(e2 -> e2, e2 -> msg)));
        }



        String errInfo = ResManager.loadKDString("不允许作废已审核或者已作废的单据。", "ApproveBillListNew_12", "epm-eb-formplugin");
        errInfos.putAll(errBillNos.stream().collect(Collectors.toMap(e2 -> e2, e2 -> errInfo)));
        String operateName = ResManager.loadKDString("作废", "ApproveBillListNew_13", "epm-eb-formplugin");
        CentralAppBillService.getInstance().showOperationResult(operateName, successInfo, errInfos,
                this.getView(), this.getPluginName());

        // 增加日志记录 ---- cancellation
        StringBuilder desc = new StringBuilder();
        if(billNos.size() != 0){
            desc.append(
                    ResManager.loadResFormat("作废单据：%1成功。", "ApproveBillListNew_35",
                            "epm-eb-formplugin", String.join("、", billNos))
            );
        }
        Set<String> errBills = new HashSet<>(errInfos.keySet());
        if(errBillNos.size() != 0){
            if(desc.length() != 0){
                desc.append(";");
            }
            desc.append(
                    ResManager.loadResFormat("作废单据：%1失败。", "ApproveBillListNew_36",
                            "epm-eb-formplugin", String.join("、", errBills))
            );
        }
        if(desc.length() != 0){
            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    "作废", "ApproveBillListNew_13", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge();
            opDesc.setDescription(desc.toString());
            this.writeLog("cancellation", opName, opDesc);
        }
    }

    private void deleteBill(){

    }

    /**
     * 流程图
     */
    private void viewChart() {
        // Shows the workflow chart of the single selected bill, located by its pkid.
        List<Integer> selectRows = new ArrayList<>(16);
        if (!this.checkSelectSingleRow(selectRows)) {
            return;
        }
        Integer index = selectRows.get(0);
        Object pkId = this.getModel().getValue("pkid", (int) index);
        if (pkId == null) {
            throw new KDBizException(ResManager.loadKDString("获取主键失败，请检查。", "ApproveBillListNew_14", "epm-eb-formplugin"));
        }
        AbstractViewFlowchart chart = new AbstractViewFlowchart();
        chart.setBillId(pkId);
        chart.showFlowchart(this.getView());
    }

    /**
     * 打开审批调整
     */
    private void openAppAdjPage() {
        // Opens the adjustment record page for the selected bill number, in approve-adjust mode
        // with the apply-audit bill type, then logs the view.
        List<Integer> selectedRows = new ArrayList<>(16);
        if (!this.checkSelectSingleRow(selectedRows)) {
            return;
        }
        Integer rowIndex = selectedRows.get(0);
        String billNo = this.getModel().getValue("billno", (int) rowIndex).toString();
        if (StringUtils.isEmpty(billNo)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选记录的审批单据编号为空。", "ApproveBillListNew_15", "epm-eb-formplugin"));
            return;
        }
        FormShowParameter formShowParameter = CentralAppBillService.getInstance()
                .getAdjustShowPage(billNo, 0L, null, 0L,
                        AdjustShowTypeEnum.ApproveAdjust, ApplyBillType.APPLYAUDIT, 0L,
                        this.getModelId());
        this.getView().showForm(formShowParameter);
        // 增加日志记录 ---- view
        this.writeLog(billNo, "view", new MultiLangEnumBridge(
                        "调整记录", "ApproveBillListNew_37", "epm-eb-formplugin"),
                new MultiLangEnumBridge(
                        "查看单据：%1$s的调整记录。", "ApproveBillListNew_38", "epm-eb-formplugin"),
                billNo);
    }

    /**
     * 打开审批单据审核界面
     */
    private void openApproverPage() {
        // The service returns no page when the bill cannot be audited, and a tip is shown instead.
        List<Integer> selectedRows = new ArrayList<>(16);
        if (!this.checkSelectSingleRow(selectedRows)) {
            return;
        }
        Object pkId = this.getModel().getValue("pkid", selectedRows.get(0));
        FormShowParameter approverPage = CentralAppBillService.getInstance()
                .createApproverPage(pkId.toString());
        if (approverPage != null) {
            this.getView().showForm(approverPage);
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("无法审核该单据。", "ApproveBillListNew_16", "epm-eb-formplugin"));
        }
    }

    /**
     * 反审核审批单据
     */
    private void unAuditApproveBill() {
        // Un-audits the selected parent bills together with their children. Only rows that are
        // audited and have no parent pass the first filter; every other row gets a message keyed
        // by its bill number.
        List<Integer> selectedRows = new ArrayList<>(16);
        if (!this.checkSelectRows(selectedRows)) {
            return;
        }
        long model = this.getModelId();
        // 存放的是审批单据和需要更新申报单据状态的单据编号
        Set<String> billNos = new HashSet<>(16);
        // 存放不能反审核的单据的反审核错误消息
        Map<String, String> errMessages = new HashMap<>(16);
        // 存放审批单据编号和审批单据对象之间的关系映射
        Map<String, ApproveBill> approveBills = new HashMap<>(16);
        List<Long> pkIds = new ArrayList<>(16);
        for (Integer selectedRow : selectedRows) {
            String billStatus = this.getModel().getValue("billstatus", (int) selectedRow)
                    .toString();
            String billNo = this.getModel().getValue("billno", (int) selectedRow).toString();
            String parentId = this.getModel().getValue("pid", (int) selectedRow).toString();

            if (!AppBillStatusEnum.AUDITED.getNumber().equals(billStatus)) {
                errMessages.put(billNo, ResManager.loadKDString("只能反审核已审核的单据。", "ApproveBillListNew_17", "epm-eb-formplugin"));
                continue;
            }
            if(StringUtils.isNotEmpty(parentId) && !"0".equals(parentId)){
                errMessages.put(billNo, ResManager.loadKDString("只能反审核主单的单据。", "ApproveBillListNew_43", "epm-eb-formplugin"));
                continue;
            }
            Object primaryKeyValue = this.getModel().getValue("pkid", (int) selectedRow);
            pkIds.add(IDUtils.toLong(primaryKeyValue));
        }

        // This call drops bills referenced by a collect bill or already decomposed, adds accepted
        // bills to billNos and approveBills, and returns the apply bill numbers whose status must
        // be reset.
        Set<String> applyBillNos = this.getAdminOrCollectBill(pkIds, billNos, model, errMessages,
                approveBills);
        // Children of the accepted parent bills are added, so they are un-audited together with
        // the parent.
        List<Long> subPkIds = approveBills.values().stream().map(ApproveBill::getId)
                .collect(Collectors.toList());
        // parentCount marks where the appended children start, so only the children go through the
        // same checks. Example: parents [11, 12] with children 21 and 22 become [11, 12, 21, 22],
        // and subList(2, 4) checks [21, 22].
        int parentCount = subPkIds.size();
        this.setSubBillPkids(subPkIds, billNos);
        if (subPkIds.size() > parentCount) {
            applyBillNos.addAll(this.getAdminOrCollectBill(
                    new ArrayList<>(subPkIds.subList(parentCount, subPkIds.size())), billNos, model,
                    errMessages, approveBills));
        }

        // Nothing is stopped or deleted unless there are both approval bills and apply bills to
        // reset; workflow ids are looked up again by bill number within the model.
        if (billNos.size() != 0 && applyBillNos.size() != 0) {
            Set<Long> approveBillIds = this.getApproveBillIds(billNos, model);
            CentralAppBillService.getInstance()
                    .stopWorkFlowProcess(approveBillIds.stream().map(Objects::toString).collect(
                            Collectors.toList()));
            // Rollback, deletion, apply bill reset, reject data and attachment removal share one
            // transaction. A failure rolls it back and raises one error that joins the fixed text
            // and the cause's message with a newline.
            try (OlapTXHandle tx = OlapTX.required("unAuditApproveBill")) {
                try {
                    this.rollBackData(billNos, approveBills, model);
                    CentralAppBillService.getInstance().deleteBillAndReferences(approveBillIds,
                            billNos, new HashSet<>(16), model, true);
                    this.updateApplyBillStatus(applyBillNos, model);
                    RejectBillService.getInstance().deleteRejectDataBySpNumbers(billNos, model);
                    ApplyBillAttachmentHelper.removeApproveBillAttachments(billNos, model);
                } catch (Exception e) {
                    tx.markRollback();
                    String errMessage = ResManager.loadKDString(
                            "删除审批单据信息或者更新申报单状态失败。", "ApproveBillListNew_18", "epm-eb-formplugin")
                            + "\n";
                    errMessage += e.getMessage();
                    throw new KDBizException(errMessage);
                }
            }

        }
        // Lists are built by appending each number followed by "、" and then deleting the final
        // character, so "B1、B2、" becomes "B1、B2".
        StringBuilder successInfos = new StringBuilder();
        if (billNos.size() != 0 && applyBillNos.size() != 0) {
            successInfos.append(ResManager.loadKDString("已删除审批单据。", "ApproveBillListNew_19", "epm-eb-formplugin"));
            billNos.stream().forEach(billNo -> successInfos.append(billNo).append("、"));
            successInfos.deleteCharAt(successInfos.length() - 1);
            successInfos.append("\n");
            successInfos.append(ResManager.loadKDString("申报单据状态已更新。", "ApproveBillListNew_20", "epm-eb-formplugin"));
            applyBillNos.stream().forEach(billNo -> successInfos.append(billNo).append("、"));
            successInfos.deleteCharAt(successInfos.length() - 1);
            successInfos.append("\n");
        }
        String operateName = ResManager.loadKDString("反审核", "ApproveBillListNew_21", "epm-eb-formplugin");
        CentralAppBillService.getInstance()
                .showOperationResultForUnAudit(operateName, successInfos.toString(), errMessages,
                        this.getView(), this.getPluginName());
        // The list is rebuilt after the result is shown, so deleted bills drop out of the grid.
        this.refreshList();
        // 增加日志记录 ---- unAudit
        StringBuilder desc = new StringBuilder();
        if(billNos.size() != 0){
            desc.append(
                    ResManager.loadResFormat("单据：%1反审核成功。", "ApproveBillListNew_39",
                            "epm-eb-formplugin", String.join("、", billNos))
            );
        }
        Set<String> errBillNos = new HashSet<>(errMessages.keySet());
        if(errBillNos.size() != 0){
            if(desc.length() != 0){
                desc.append(";");
            }
            desc.append(
                    ResManager.loadResFormat("单据：%1反审核失败。", "ApproveBillListNew_40",
                            "epm-eb-formplugin", String.join("、", errBillNos))
            );
        }
        if(desc.length() != 0){
            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    "反审核", "ApproveBillListNew_21", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge();
            opDesc.setDescription(desc.toString());
            this.writeLog("unAudit", opName, opDesc);
        }
    }

    /**
     * 过滤出申报单据并检查没有被分解和汇总的情况
     *
     * @param pkIds
     * @param billNos
     * @param model
     * @return 需要更新申报状态的单据编号
     */
    private Set<String> getAdminOrCollectBill(List<Long> pkIds, Set<String> billNos,
                                              long model,
                                              Map<String, String> errMessage, Map<String, ApproveBill> approveBills) {
        // For each bill, sum bill numbers from the entries are used first, and report bill numbers
        // only when there are none. A child bill is accepted even with no numbers, while a
        // top-level bill without any is rejected as empty. Accepted bills go into the caller's
        // billNos and approveBills maps.
        Set<String> applyOrCollects = new HashSet<>(16);
        List<ApproveBill> approveBill = ApproveBillUtil.getInstance()
                .getApproveBills(new QFilter("id", QCP.in, pkIds));
        if (approveBill.size() == 0) {
            return applyOrCollects;
        }

        for (ApproveBill bill : approveBill) {
            String billNo = bill.getBillNo();
            // 判断是否被汇总单据引用或已生成分解单
            if (this.isInHzBill(billNo, model, errMessage) ||
                    this.isInDecomposeBill(bill.getId(), billNo, model, errMessage)) {
                continue;
            }

            List<ApproveBillEntry> approveBillEntries = bill.getApproveBillEntries();
            Set<String> bills = this.getAllBillNos(approveBillEntries, true);
            if (bills.size() == 0) {
                bills = this.getAllBillNos(approveBillEntries, false);
            }
            if((bill.getParentId()!=0L && bill.getParentId()!=null) || bills.size() != 0){
                applyOrCollects.addAll(bills);
                billNos.add(billNo);
                approveBills.put(billNo, bill);
            }else{
                errMessage.put(billNo, ResManager.loadKDString("审批单据数据为空。", "ApproveBillListNew_22", "epm-eb-formplugin"));
            }
        }
        return applyOrCollects;
    }

    /**
     * 检测是否存在分解单引用还是没有删除
     *
     * @param pkId
     * @param billNo
     * @param modelId
     * @param errMessage
     * @return
     */
    private boolean isInDecomposeBill(Long pkId, String billNo, Long modelId, Map<String, String> errMessage) {
        // Decomposition bills store their source bill id as a string, so the id is converted
        // before matching, within the given model.
        QFilter qFilter = new QFilter("sourcebillid", QCP.equals, String.valueOf(pkId));
        qFilter.and("model", QCP.equals, modelId);
        DynamicObjectCollection bills = QueryServiceHelper
                .query("eb_bgdecompose", "billnumber", new QFilter[]{qFilter});
        if (bills == null || bills.size() == 0) {
            return false;
        }
        List<String> billNumbers = bills.stream().map(e -> e.getString("billnumber"))
                .collect(Collectors.toList());
        errMessage.put(billNo,
                ResManager.loadResFormat("当前单据已生成分解单[%1]。", "ApproveBillListNew_23", "epm-eb-formplugin",
                        String.join(",", billNumbers)));
        return true;
    }

    /**
     * 判断当前审批单据是否被汇总单据引用了
     *
     * @param billNo
     * @param model
     * @param errMessage
     * @return
     */
    private boolean isInHzBill(String billNo, long model, Map<String, String> errMessage) {
        // Loads every collect-type apply bill of the model on each call and tests whether its
        // audit path text contains the bill number. The first match adds a message naming that
        // collect bill.
        Map<Object, DynamicObject> applyBills = BusinessDataServiceHelper
                .loadFromCache("eb_bgapplybill",
                "auditpath, billnumber",
                new QFilter[]{
                        new QFilter("billtype", QCP.equals, "collect"),
                        new QFilter("model", QCP.equals, model)});
        if (applyBills == null || applyBills.size() == 0) {
            return false;
        }
        for (DynamicObject applyBill : applyBills.values()) {
            String auditPath = applyBill.getString("auditpath");
            if (auditPath.contains(billNo)) {
                errMessage.put(billNo,
                        ResManager.loadResFormat("当前单据已被汇总单据%1引用。", "ApproveBillListNew_24",
                                "epm-eb-formplugin",
                                applyBill.getString("billnumber")
                        ));
                return true;
            }
        }
        return false;
    }

    private boolean isSubBill(Long pkid, String billNo, Map<String, String> errMessage){
        // A bill whose stored parent id is nonzero counts as a child and gets an error message; a
        // bill not found is not treated as a child.
        DynamicObject approveBill = BusinessDataServiceHelper.loadSingleFromCache(pkid, "eb_centralappbill");
        if(approveBill == null || approveBill.getLong("parentid") == 0L){
            return false;
        }else{
            errMessage.put(billNo,
                    ResManager.loadResFormat("当前单据是子单据。", "ApproveBillListNew_44", "epm-eb-formplugin"));
            return true;
        }
    }

    /**
     * Appends to both arguments the id and number of each bill whose parent is in pkIds. It looks
     * only one level down, and the query runs before the list grows, so newly added children are
     * not searched again.
     */
    private void setSubBillPkids(List<Long> pkIds, Set<String> billnos){
        QFilter filter = new QFilter("parentid", QCP.in, pkIds);
        DynamicObjectCollection subBills = QueryServiceHelper.query("eb_centralappbill", "id,billno", filter.toArray());
        if(subBills!=null && !subBills.isEmpty()){
            for(DynamicObject subBill : subBills){
                pkIds.add(subBill.getLong("id"));
                billnos.add(subBill.getString("billno"));
            }
        }
    }

    private void setSubBillPkids(List<Long> pkIds){
        QFilter filter = new QFilter("parentid", QCP.in, pkIds);
        DynamicObjectCollection subBills = QueryServiceHelper.query("eb_centralappbill", "id,billno", filter.toArray());
        if(subBills!=null && !subBills.isEmpty()){
            for(DynamicObject subBill : subBills){
                pkIds.add(subBill.getLong("id"));
            }
        }
    }





    /**
     * 获取审批单据下的所有编号
     *
     * @return 获取归口的时候需要获取 审批单据的编号，单据现金的时候需要获取申报单的编号
     */
    private Set<String> getAllBillNos(List<ApproveBillEntry> approveBillEntries,
                                  boolean isSumBill) {
        // With isSumBill set, each entry's sum bill number is read; otherwise its report bill
        // number is read. Empty values and "0" are skipped, and a null or empty entry list gives
        // an empty set.
        Set<String> billNos = new HashSet<>(16);
        if (approveBillEntries == null || approveBillEntries.size() == 0) {
            return billNos;
        }
        for (ApproveBillEntry approveBillEntry : approveBillEntries) {
            String billNo = approveBillEntry.getReportBillNo();
            if (isSumBill) {
                billNo = approveBillEntry.getSumBillNo();
            }
            if (StringUtils.isEmpty(billNo) || "0".equals(billNo)) {
                continue;
            }
            billNos.add(billNo);
        }
        return billNos;
    }

    /**
     * 回滚当前单据的操作，在删除审批单据前
     *
     * @param billNos
     * @param approveBills
     */
    private void rollBackData(Set<String> billNos, Map<String, ApproveBill> approveBills,
                              Long modelId) {
        // Undoes the data of each bill number that has a loaded bill; numbers missing from the map
        // are skipped. A bill whose show info has no templates uses its parent's show info, found
        // through the stored parent id. The parent bill must therefore be in the same map, as it
        // is when children are processed with their parent.
        for (String billNum : billNos) {
            ApproveBill approveBill = approveBills.get(billNum);
            if(approveBill!=null){
                CentralAppShowInfo showInfo = CentralAppBillService.getInstance()
                        .createShowInfo(approveBill);

                if(showInfo.getTemplates().isEmpty()) {
                    DynamicObject applyBill = QueryServiceHelper.queryOne("eb_centralappbill", "parentid", new QFilter[]{
                                    new QFilter("billno", QCP.equals, billNum),
                                    new QFilter("model", QCP.equals, modelId)
                    });
                    Long pid = (Long) applyBill.get("parentid");
                    DynamicObject applyBills = QueryServiceHelper.queryOne("eb_centralappbill", "billno", new QFilter[]{
                            new QFilter("id", QCP.equals, pid),
                            new QFilter("model", QCP.equals, modelId)
                    });
                    String parentnum = (String) applyBills.get("billno");
                    ApproveBill approveBillparent = approveBills.get(String.valueOf(parentnum));
                    CentralAppShowInfo showInfoparent = CentralAppBillService.getInstance()
                            .createShowInfo(approveBillparent);
                    showInfo = showInfoparent;
                }
                // Reject batch numbers, the audit bill type from the entries, and the scheme,
                // year, version and data type of the bill define what the rollback touches.
                Set<String> refBillNumbs = RejectBillService.getInstance()
                        .getBhNumbersBySpNumber(billNum);
                String billType = CentralAppBillService.getInstance()
                        .getAuditBillType(approveBill.getApproveBillEntries());
                SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(modelId,
                        approveBill.getReportScheme(), approveBill.getYear(), approveBill.getVersion(),
                        approveBill.getDatatype());
                ApplyBillPluginUitl.rollbackBillData(billNum, schemeAssignDimGroup, refBillNumbs,
                        modelId, billType, showInfo);
            }
        }

    }

    /**
     * 获取审批单据的id
     *
     * @param billNos
     * @param model
     * @return
     */
    private Set<Long> getApproveBillIds(Set<String> billNos, long model) {
        // Reloads the approval bills by number within the model and returns their ids, including
        // the child bills that were appended to billNos.
        Set<Long> ids = new HashSet<>(billNos.size());
        QFilter qFilter = new QFilter("model", QCP.equals, model);
        QFilter qFilter1 = new QFilter("billno", QCP.in, billNos);
        List<ApproveBill> approveBills = ApproveBillUtil.getInstance()
                .getApproveBills(qFilter1.and(qFilter));
        for (ApproveBill bill : approveBills) {
            ids.add(bill.getId());
        }
        return ids;
    }

    /**
     * Sets status "A" on the apply bills with the given numbers in the model and saves them; if
     * none match, nothing is saved.
     */
    private void updateApplyBillStatus(Set<String> billNos, long model) {
        DynamicObject[] applyBills = BusinessDataServiceHelper.load("eb_bgapplybill",
                "billstatus", new QFilter[]{
                        new QFilter("billnumber", QCP.in, billNos),
                        new QFilter("model", QCP.equals, model)});
        if (applyBills == null || applyBills.length == 0) {
            return;
        }
        for (DynamicObject applyBill : applyBills) {
            applyBill.set("billstatus", "A");
        }
        SaveServiceHelper.save(applyBills);
    }

    /**
     * Prepares decomposition for the single selected bill. It needs a bill number and a loaded
     * bill, and refuses if a related bill already has decomposition bills. It then caches the row
     * for the callback and opens the scheme list.
     */
    private void showDecomposeForm() {
        List<Integer> selectedRows = new ArrayList<>(16);
        if (!this.checkSelectSingleRow(selectedRows)) {
            return;
        }
        Integer rowIndex = selectedRows.get(0);
        Object objId = this.getModel().getValue("pkid", (int) rowIndex);
        String billNo = this.getModel().getValue("billno", (int) rowIndex).toString();
        if (StringUtils.isEmpty(billNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择审批单据编号。", "ApproveBillListNew_28", "epm-eb-formplugin"));
            return;
        }
        ApproveBill approveBills = ApproveBillUtil.getInstance()
                .getApproveBill(new QFilter("id", QCP.equals, objId));
        if (approveBills == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择审批单据内容。", "ApproveBillListNew_29", "epm-eb-formplugin"));
            return;
        }
        // 从审批单据中获取管控组织
        Set<Long> orgIdSet = (Set<Long>) approveBills.getApproveBillEntries().stream()
                .map(ApproveBillEntry::getCentralEntity).collect(Collectors.toSet());
        Long modelId = approveBills.getModel();
        String splitedBillNumber = CentralAppBillService.getInstance()
                .checkHasSplitBill(approveBills.getBillNo(), modelId);
        if (StringUtils.isNotEmpty(splitedBillNumber)) {
            this.getView().showTipNotification(ResManager
                    .loadResFormat("当前单据不可分解，关联单据“%1”已产生分解单。", "ApproveBillListNew_30", "epm-eb-formplugin", splitedBillNumber));
            return;
        }
        //预算分解的时候过滤条件需要加上业务体系范围
        Long bizRangeCtrlId = (Long) CommonServiceHelper
                .getValueFromDB("eb_rptscheme", "bizrange", "id",
                        new Object[]{approveBills.getReportScheme()});
        Map<String, String> selRowData = new HashMap<>(16);
        selRowData.put("billid", String.valueOf(objId));
        selRowData.put("billno", billNo);
        this.getPageCache().put(CACHE_SELECT_ROW, SerializationUtils.toJsonString(selRowData));
        this.showDecomposeScheme(modelId, bizRangeCtrlId, orgIdSet);
    }

    /**
     * 弹出分解方案确认界面
     */
    private void showDecomposeScheme(Long modelId, Long bizRangeCtrlId, Set<Long> orgIdSet) {
        // The scheme list shows only enabled, non-hidden schemes of the model whose release
        // organisation is one of the bill's central entities and whose control range matches. It
        // opens modally, and its close callback id "eb_decomposescheme" leads to
        // createBgDecomposeBill.
        ListShowParameter para = ShowFormHelper
                .createShowListForm("eb_decomposescheme", false);
        para.setCloseCallBack(new CloseCallBack(this, "eb_decomposescheme"));
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("enable", QCP.equals, "1"));
        filters.add(new QFilter("ishide", QCP.equals, '0'));
        filters.add(new QFilter("model", QCP.equals, modelId));
        filters.add(new QFilter("releaseorg.id", QCP.in, orgIdSet));
        filters.add(new QFilter("bizctrlrange.id", QCP.equals, bizRangeCtrlId));
        para.setListFilterParameter(new ListFilterParameter(filters, null));
        para.setHasRight(true);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("bos_listf7");
        this.getView().showForm(para);
    }

    /**
     * 弹窗回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Cancel ends the flow; any other result runs un-audit or invalidate according to the
        // callback id set in itemClick.
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("unaudit".equals(callBackId)) {
            this.unAuditApproveBill();
        }else if("invalid".equals(callBackId)) {
            this.invalidBill();
        }

    }

}
