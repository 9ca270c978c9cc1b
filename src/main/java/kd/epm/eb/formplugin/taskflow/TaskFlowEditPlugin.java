/*
 * Runs the edit form for a task flow. The node grid holds rows with an execution order and their
 * chosen subtasks, and the line grid holds transition relations between two nodes, matched by node
 * number. Pickers for org view, year, version, data type and subtasks are filtered against the
 * model and these header fields, and subtask picking is blocked until all four header fields are
 * filled. Selecting two nodes with different orders opens a modal transition-relation form, and
 * its close callback creates or updates the line that runs from the lower order to the higher one.
 * loadTaskNodeEntryShowInfo rebuilds the display columns after loads, entry deletes, subtask
 * changes and line edits. The page cache keeps the hide-info toggle and a pending header change,
 * and saved records are locked after load and save and unlocked when the form closes.
 */
package kd.epm.eb.formplugin.taskflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.task.service.BgTaskDeployListService;
import kd.epm.eb.business.taskflow.TaskFlowLockHelper;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.business.taskflow.TaskTransRelationServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.taskflow.TaskTransRelation;
import kd.epm.eb.common.taskflow.graph.TaskFlowGraph;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * 任务流程编辑界面
 */
public class TaskFlowEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Entry keys of the two grids; line rows point at node rows through their sourcenodenum and
     * targetnodenum values, which must equal a node row's nodenumber.
     */
    private static final String NODE_ENTRY ="nodeentry";
    private static final String LINE_ENTRY ="lineentry";
    /**
     * Single shared service instance, used here only to fetch execution org names per subtask.
     */
    private static final BgTaskDeployListService taskDeployService = BgTaskDeployListService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        // Binds the hide toggle and subtask-name clicks, both toolbars, picker hooks for the
        // header fields and subtasks, and the node grid's hyperlink listener, so a subtask-name
        // link reaches hyperLinkClick.
        super.registerListener(e);
        this.addClickListeners("hideinfo","subtasknameshow");
        this.addItemClickListeners("advcontoolbarap", "toolbarap");
        this.addF7SelectListener(this, "orgview", "year", "version", "datatype", "subtasks");

        EntryGrid entryGrid = (EntryGrid) this.getControl(NODE_ENTRY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only the subtask-name column opens the detail form; other hyperlink columns are ignored.
        if("subtasknameshow".equals(fieldName)){
            executeOrgDetailClick();
        }

    }

    private void executeOrgDetailClick() {
        // Reads subtasks through getValue with no row index and collects their base data ids; with
        // no ids the method returns without opening anything.
        DynamicObjectCollection subTasks = (DynamicObjectCollection) this.getModel().getValue("subtasks");
        List<Long> subTaskIds = subTasks.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
        if(subTaskIds.isEmpty()){
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_taskflow_detailorg");
        // The id list is serialized to Base64 so it can travel as one custom parameter to the
        // modal detail form, along with the model id.
        showParameter.setCustomParam("subTaskIds", SerializationUtils.serializeToBase64(subTaskIds));
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();

        // hideinfo toggles the extra columns; a plain click on the subtask-name cell triggers the
        // subtasks multi-select control's own click, opening its picker.
        if ("hideinfo".equals(sourceKey)){
            this.viewHideInfo();
        }else if("subtasknameshow".equals(sourceKey)){
            this.subTaskSelect();
        }
    }

    private void subTaskSelect() {
        MulBasedataEdit baseDataEdit = (MulBasedataEdit) this.getControl("subtasks");
        baseDataEdit.click();
    }


    private void viewHideInfo() {
        // Page cache "clickHideInfo" is "1" while the extra columns are shown; a missing value
        // counts as hidden, so the first click stores "1" and shows nodenumber, nodename and the
        // line grid, and the next stores "0" and hides them.
        boolean curIsShow = "1".equals(this.getPageCache().get("clickHideInfo"));
        this.getPageCache().put("clickHideInfo", curIsShow? "0":"1");
        this.getView().setVisible(!curIsShow, "nodenumber", "nodename", LINE_ENTRY);
    }




    /**
     * 基础资料控件F7事件绑定
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        // Year, version and data type share the dimension-member picker; any other field keeps the
        // default picker.
        switch (name){
            case "orgview" :
                orgViewBeforeF7(event);
                break;
            case "year":
            case "version":
            case "datatype":
                yvdBeforeF7(event);
                break;
            case "subtasks":
                subTaskBeforeF7(event);
                break;
            default:break;
        }
    }

    private void subTaskBeforeF7(BeforeF7SelectEvent evt) {
        // checkBaseInfo returns true when a header field is empty and has already shown a tip, so
        // the picker is cancelled.
        if(this.checkBaseInfo()){
            evt.setCancel(true);
            return;
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Filters already on the control are kept and the new ones are appended; a null list is
        // replaced by an empty one.
        List<QFilter> qFilterList = ((BasedataEdit) evt.getSource()).getQFilters();
        if(qFilterList == null){
            qFilterList = new ArrayList<>();
        }
        // Only subtasks of this model whose task list matches the current org view, year, version
        // and data type, and whose isclosed equals the ENABLE value, are offered.
        qFilterList.add(new QFilter("model", "=", this.getModelId()));
        qFilterList.add(new QFilter("tasklist.orgview", "=", this.getOrgViewId()));
        qFilterList.add(new QFilter("tasklist.year", "=", this.getBaseEditId("year")));
        qFilterList.add(new QFilter("tasklist.version", "=", this.getBaseEditId("version")));
        qFilterList.add(new QFilter("tasklist.datatype", "=", this.getBaseEditId("datatype")));
        qFilterList.add(new QFilter("isclosed","=", SubTaskStatusEnum.ENABLE.getValue()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
    }

    private void yvdBeforeF7(BeforeF7SelectEvent evt) {
        String f7Key = evt.getProperty().getName();
        Long modelId = this.getModelId();
        // A null dimension number leaves the event untouched, so the default picker opens.
        String dimNumber = this.getDimNumber(f7Key);
        if(dimNumber != null){
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            // Permission checks are off here; year may not pick the budget period root, while
            // version and data type allow only leaf members and hide disabled ones.
            f7Param.setVerifyPermission(false);
            if("year".equals(f7Key)){
                f7Param.setCanSelectBudgetPeriodRoot(false);
            }else{
                f7Param.setOnlySelLeaf(true);
            }

            if("datatype".equals(f7Key) || "version".equals(f7Key)){
                f7Param.setShowDisableVisible(false);
            }

            NewF7Utils.openF7(evt, f7Param);
        }

    }

    private String getDimNumber(String propertyKey){
        // "year" maps to the BudgetPeriod dimension; any other key is resolved by the enum's
        // lower-case number lookup.
        if("year".equals(propertyKey)){
            return SysDimensionEnum.BudgetPeriod.getNumber();
        }else {
            return SysDimensionEnum.getNumberByLowerCaseNumber(propertyKey);
        }
    }

    private void orgViewBeforeF7(BeforeF7SelectEvent evt) {
        // The Entity dimension is taken from the model cache, so only org views of that dimension
        // are offered.
        Dimension dimension = ModelCacheContext.getOrCreate(this.getModelId()).getDimension(SysDimensionEnum.Entity.getNumber());
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> qFilterList = ((BasedataEdit) evt.getSource()).getQFilters();
        if(qFilterList == null){
            qFilterList = new ArrayList<>();
        }
        qFilterList.add(new QFilter("dimension", "=", dimension.getId()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // A new flow takes its model from the "model" custom parameter, then gets ten empty node
        // rows numbered 1 to 10.
        this.getModel().setValue("model", IDUtils.toLong(this.getCustomFormParam("model")));
        this.setDefaultNodeEntry();
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // The stored graph is snapshotted as JSON (or null) into "oldTaskFlowGraph" before any
        // user edit, so it reflects the saved state.
        TaskFlowGraph taskFlowGraph = TaskFlowServiceHelper.getTaskFlowGraph((Long) this.getModel().getValue("id"));
        this.getModel().setValue("oldTaskFlowGraph", taskFlowGraph != null? SerializationUtils.toJsonString(taskFlowGraph):null);

        this.loadTaskNodeEntryShowInfo();
        this.lock();
        // Setting the snapshot and display columns changes the model, so the dirty flag is reset
        // to keep the form from asking to save unchanged data.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Lock and status change happen only after a successful save; newentry gives the added row
        // the next order, and deleteentry rebuilds display columns, which also drops lines to
        // deleted nodes.
        if("save".equals(key) && operationResult.isSuccess()){
            this.afterSave();
        }else if("newentry".equals(key)){
            this.setNewRowOrderSeq();
        }else if("deleteentry".equals(key)){
            this.loadTaskNodeEntryShowInfo();
        }
    }

    /**
     * 设置新增行的执行顺序
     */
    private void setNewRowOrderSeq() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(NODE_ENTRY);
        // Takes the highest orderseq in the grid plus one, e.g. orders 1, 2, 3 give 4; an empty
        // grid gives 1.
        Optional<DynamicObject> orderSeq = entryEntity.stream().max(Comparator.comparingInt((e) -> e.getInt("orderseq")));
        if(orderSeq.isPresent()){
            this.getModel().setValue("orderseq", orderSeq.get().getInt("orderseq")+1);
        }else {
            this.getModel().setValue("orderseq", 1);
        }
    }

    private void afterSave() {
        // After the first save the record has an id, so it can now be locked; the view switches to
        // EDIT and redraws.
        this.lock();
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().updateView();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Releases the lock taken in lock; unlock skips records without an id.
        this.unlock();
    }

    /**
     * 加载任务显示信息
     */
    public void loadTaskNodeEntryShowInfo() {
        // Gathers subtask ids from every node row, loads those eb_task records from cache, and
        // fills names, task list names, execution orgs and relation names row by row.
        Set<Long> subTaskIds = new HashSet<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(NODE_ENTRY);
        for (DynamicObject object : entryEntity) {
            DynamicObjectCollection subTasks = object.getDynamicObjectCollection("subtasks");
            if (CollectionUtils.isNotEmpty(subTasks)) {
                subTasks.forEach(e -> subTaskIds.add(e.getLong("fbasedataid_id")));
            }
        }

        //先获取任务（节点）对应的子任务
        Map<Object, DynamicObject> taskMap = BusinessDataServiceHelper.loadFromCache("eb_task",
                new QFilter("id", "in", subTaskIds).toArray());

        // With no tasks found the method returns early, which also skips pruning of stale lines
        // done in getNodeRelTransRelationMap.
        if(taskMap.isEmpty() ){
            return;
        }

        //先获取节点的任务流转关系
        Map<String, Pair<List<String>, List<String>>> nodeRelTransRelationMap = getNodeRelTransRelationMap();

        //获取子任务对应的执行组织名称
        Map<Long, Set<String>> executeOrgNamesMap = taskDeployService.getSubTaskExecuteOrgNames(this.getModelId(), subTaskIds);
        // Rows with no subtasks keep their current display values.
        for (DynamicObject rowEntry : entryEntity) {
            DynamicObjectCollection subTasks = rowEntry.getDynamicObjectCollection("subtasks");
            if (CollectionUtils.isEmpty(subTasks)) {
                continue;
            }
            List<Long> taskIds = subTasks.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            List<String> subTaskNames = new ArrayList<>(16);
            List<String> taskListNames = new ArrayList<>(16);
            // The set merges org names shared by several subtasks of a row; HashSet order is
            // unspecified, so the joined order may vary.
            Set<String> executeOrgNames = new HashSet<>(16);
            for (Long taskId : taskIds) {
                // A subtask missing from the cache is left out of the names, but its execution org
                // names are still added.
                DynamicObject object = taskMap.get(taskId);
                if (object != null) {
                    //设置本次所属的任务清单
                    taskListNames.add(object.getString("tasklist.name"));
                    subTaskNames.add(object.getString("name"));
                }
                if(CollectionUtils.isNotEmpty(executeOrgNamesMap.get(taskId))){
                    executeOrgNames.addAll(executeOrgNamesMap.get(taskId));
                }

            }
            // Names are joined with "\n\r" in subtask order, so each name shows on its own line in
            // the cell.
            rowEntry.set("subtasknameshow", String.join("\n\r", subTaskNames));
            rowEntry.set("tasklistname", String.join("\n\r", taskListNames));

            String join = String.join(";", executeOrgNames);
            // Long org lists are cut: an 80-character join becomes its first 74 characters plus
            // "...", 77 characters in all; exactly 75 characters is kept whole.
            if(join.length() > 75){
                join = join.substring(0, 74 )+"...";
            }
            rowEntry.set("executeorg", join);

            // p1 holds names of lines ending at this node and p2 names of lines starting here; a
            // node with no lines gets both columns set to null.
            Pair<List<String>, List<String>> relationNamePair = nodeRelTransRelationMap.get(rowEntry.getString("nodenumber"));
            if(relationNamePair != null && CollectionUtils.isNotEmpty(relationNamePair.p1)){
                rowEntry.set("prerelation", String.join(";", relationNamePair.p1));
            }else {
                rowEntry.set("prerelation",null);
            }

            if(relationNamePair != null && CollectionUtils.isNotEmpty(relationNamePair.p2)){
                rowEntry.set("nextrelation", String.join(";", relationNamePair.p2));
            }else {
                rowEntry.set("nextrelation",null);
            }
        }
        // Values were set on row entities directly, so the node grid is redrawn explicitly.
        this.getView().updateView(NODE_ENTRY);
    }

    /**
     * 获取节点-任务流转对应的Map
     * @return {@link Map <String, Pair<List<String>,List<String>>>} K：节点编码， V：节点对应的前后任务流转关系
     */
    private Map<String, Pair<List<String>, List<String>>> getNodeRelTransRelationMap(){
        // Besides building the map, this deletes each line whose source or target node number is
        // no longer in the node grid. Example: lines A→B and B→C with node C gone drops B→C, then
        // B gets A→B's name as incoming and A gets it as outgoing.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(LINE_ENTRY);
        if(entryEntity.isEmpty()){
            return new HashMap<>(0);
        }
        Set<String> nodeNums = this.getModel().getEntryEntity(NODE_ENTRY).stream().map(e1 -> e1.getString("nodenumber")).collect(Collectors.toSet());
        List<Integer> needDelRows = new ArrayList<>(10);
        for (DynamicObject e : entryEntity) {
            if(nodeNums.contains(e.getString("targetnodenum")) && nodeNums.contains(e.getString("sourcenodenum"))) {
                continue;
            }
            // seq is 1-based while deleteEntryRows takes 0-based row indexes.
            needDelRows.add(e.getInt("seq")-1);
        }
        if(needDelRows.size() > 0){
            this.getModel().deleteEntryRows(LINE_ENTRY, needDelRows.stream().mapToInt(Integer::intValue).toArray());
            // The collection is read again after deletion so the passes below see only remaining
            // lines.
            entryEntity = this.getModel().getEntryEntity(LINE_ENTRY);
        }

        Map<String, Pair<List<String>,List<String>>> nodeRelTransRelationMap = new HashMap<>(16);
        // The first pass fills incoming names by target node, the second fills outgoing names by
        // source node; computeIfAbsent keeps one pair per node number across both passes.
        for (DynamicObject rowEntity : entryEntity) {
            String targetNodeNum = rowEntity.getString("targetnodenum");
            String lineName = rowEntity.getString("linename");
            Pair<List<String>,List<String>> listPair = nodeRelTransRelationMap.computeIfAbsent(targetNodeNum, e1 -> new Pair<>(new ArrayList<>(10),new ArrayList<>(10)));
            listPair.p1.add(lineName);
        }
        for (DynamicObject rowEntity : entryEntity) {
            String sourceNodeNum = rowEntity.getString("sourcenodenum");
            String lineName = rowEntity.getString("linename");
            Pair<List<String>,List<String>> listPair = nodeRelTransRelationMap.computeIfAbsent(sourceNodeNum, e1 -> new Pair<>(new ArrayList<>(10), new ArrayList<>(10)));
            listPair.p2.add(lineName);
        }
        return nodeRelTransRelationMap;
    }


    /**
     * 校验基本信息是否填写完整
     * @return
     */
    private boolean checkBaseInfo() {
        // Fields are checked in the order org view, data type, version, period; the first empty
        // one (id 0 from getBaseEditId) is named in a tip and true is returned, so true means
        // incomplete.
        List<Pair<String, String>> baseInfoMap = new ArrayList<>(4);
        baseInfoMap.add(new Pair<>("orgview", ResManager.loadKDString("组织视图","TaskFlowEditPlugin_10","epm-eb-formplugin",
                new Object[0])));
        baseInfoMap.add(new Pair<>("datatype", ResManager.loadKDString("数据类型","TaskFlowEditPlugin_9","epm-eb-formplugin",
                new Object[0])));
        baseInfoMap.add(new Pair<>("version", ResManager.loadKDString("版本","TaskFlowEditPlugin_8","epm-eb-formplugin",
                new Object[0])));
        baseInfoMap.add(new Pair<>("year", ResManager.loadKDString("期间","TaskFlowEditPlugin_7","epm-eb-formplugin",
                new Object[0])));

        for (Pair<String, String> pair : baseInfoMap) {
            if(IDUtils.isEmptyLong(this.getBaseEditId(pair.p1))){
                this.getView().showTipNotification(ResManager.loadResFormat("请先将基本信息“%1”填写完整。","TaskFlowEditPlugin_1", "epm-eb-formplugin",
                        new Object[]{pair.p2}));
                return true;
            }
        }
        return false;
    }

    /**
     * 自定义按钮事件绑定
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            // Toolbar items: set a transition between two selected nodes, or clear the transitions
            // between them.
            case "btn_taskflowline":
                this.setTaskFlowLine();
                break;
            case "btn_clearflowline":
                this.clearTaskFlowLine();
                break;
            default:break;
        }
    }

    private void clearTaskFlowLine() {
        EntryGrid control = (EntryGrid) this.getControl(NODE_ENTRY);
        int[] selectRows = control.getSelectRows();
        // Exactly two selected node rows are required; no selection counts as zero.
        if (selectRows == null || selectRows.length != 2) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择两个任务节点。","TaskFlowEditPlugin_4", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        String nodeNum1 = (String) this.getModel().getValue("nodenumber", selectRows[0]);
        String nodeNum2 = (String) this.getModel().getValue("nodenumber", selectRows[1]);
        DynamicObjectCollection lineEntry = this.getModel().getEntryEntity(LINE_ENTRY);
        // Lines in either direction between the two nodes are removed, so A→B and B→A both go.
        List<DynamicObject> relationLines = lineEntry.stream().filter(e -> (StringUtils.equals(nodeNum1, e.getString("sourcenodenum")) && StringUtils.equals(nodeNum2, e.getString("targetnodenum"))) ||
                (StringUtils.equals(nodeNum2, e.getString("sourcenodenum")) && StringUtils.equals(nodeNum1, e.getString("targetnodenum")))).collect(Collectors.toList());
        if (relationLines.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("选择两个任务节点之间无转换关系。","TaskFlowEditPlugin_5", "epm-eb-formplugin",
                    new Object[0]));
            return;
        }
        List<Integer> deleteLineRows = relationLines.stream().map(e -> e.getInt("seq") - 1).collect(Collectors.toList());
        this.getModel().deleteEntryRows(LINE_ENTRY, deleteLineRows.stream().mapToInt(Integer::intValue).toArray());
        this.getView().showSuccessNotification(ResManager.loadKDString("清除成功。","TaskFlowEditPlugin_6", "epm-eb-formplugin",
                new Object[0]));
        // Display columns are rebuilt so the relation names of both nodes drop the cleared lines.
        this.loadTaskNodeEntryShowInfo();
    }

    private void setTaskFlowLine() {
        EntryGrid control = (EntryGrid) this.getControl(NODE_ENTRY);
        int[] selectRows = control.getSelectRows();
        // checkTwoConsecutiveRow returns true when the selection is invalid and has already shown
        // a tip.
        if (this.checkTwoConsecutiveRow(selectRows)) {
            return;
        }
        // An existing relation id opens the relation form for editing; 0 opens it empty.
        this.openTaskTranRelationPage(this.getSelectNodeTransRelationId());
    }

    private Long getSelectNodeTransRelationId() {
        EntryGrid control = (EntryGrid) this.getControl(NODE_ENTRY);
        int[] selectRows = control.getSelectRows();
        if (selectRows != null && selectRows.length == 2) {
            int orderSeq0 = (int) this.getModel().getValue("orderseq", selectRows[0]);
            int orderSeq1 = (int) this.getModel().getValue("orderseq", selectRows[1]);
            // The row with the lower orderseq is the source; e.g. selected rows with orders 3 and
            // 1 give the order-1 row as source. Null orders were rejected earlier by
            // checkTwoConsecutiveRow.
            int preRow = orderSeq0 > orderSeq1 ? selectRows[1] : selectRows[0];
            int nextRow = orderSeq0 > orderSeq1 ? selectRows[0] : selectRows[1];
            String preNodeNum = (String) this.getModel().getValue("nodenumber", preRow);
            String nextNodeNum = (String) this.getModel().getValue("nodenumber", nextRow);

            DynamicObjectCollection lineEntry = this.getModel().getEntryEntity(LINE_ENTRY);
            // Only a line from the lower-order node to the higher-order one counts, so a reverse
            // line is not matched and 0 is returned.
            Optional<DynamicObject> first = lineEntry.stream().
                    filter(e -> StringUtils.equals(preNodeNum, e.getString("sourcenodenum")) &&
                            StringUtils.equals(nextNodeNum, e.getString("targetnodenum"))).findFirst();
            return first.map(dynamicObject -> dynamicObject.getLong("transrelation.id")).orElse(0L);
        }
        return 0L;
    }

    /**
     * 弹出转换关系编辑页面
     * @param transRelationId 存在则为编辑态、否则为新增态
     */
    private void openTaskTranRelationPage(Long transRelationId) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_tasktransrel");
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("orgViewId", this.getOrgViewId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setHeight("600");
        css.setWidth("1200");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCloseCallBack(new CloseCallBack(this, "setTaskTransRelation"));
        // An id IDUtils.isNull treats as empty opens the form in ADDNEW; otherwise the relation is
        // opened by primary key in EDIT. The "setTaskTransRelation" callback id routes the result
        // to closedCallBack.
        if (IDUtils.isNull(transRelationId)) {
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            showParameter.setPkId(transRelationId);
            showParameter.setStatus(OperationStatus.EDIT);
        }
        this.getView().showForm(showParameter);
    }

    private boolean checkTwoConsecutiveRow(int[] selectRows) {
        // Returns true, with a tip, when the selection is not exactly two rows, either order is
        // missing, or both orders are equal.
        if (selectRows == null || selectRows.length != 2) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中两个执行顺序不同的任务。","TaskFlowEditPlugin_2", "epm-eb-formplugin",
                    new Object[0]));
            return true;
        }
        Integer s1 = (Integer) this.getModel().getValue("orderseq", selectRows[0]);
        Integer s2 = (Integer) this.getModel().getValue("orderseq", selectRows[1]);
        if (s1 == null || s2 == null || s1.equals(s2)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中两个执行顺序不同的任务。","TaskFlowEditPlugin_2", "epm-eb-formplugin",
                    new Object[0]));
            return true;
        }

        String name1 = (String) this.getModel().getValue("subtasknameshow", selectRows[0]);
        String name2 = (String) this.getModel().getValue("subtasknameshow", selectRows[1]);
        // Both rows must already show subtask names, i.e. have subtasks, before a transition can
        // be set.
        if(StringUtils.isEmpty(name1) || StringUtils.isEmpty(name2)){
            this.getView().showTipNotification(ResManager.loadKDString("请先设置子任务再维护任务转换关系。","TaskFlowEditPlugin_12", "epm-eb-formplugin",
                    new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 关闭弹窗回调的方法
     * @param event 弹窗回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the relation form's callback is handled; other action ids go only to the base
        // class.
        if ("setTaskTransRelation".equals(actionId)) {
            doSetTaskTransRelation(event.getReturnData());
        }
    }

    /**
     * 填写弹窗回调之后的返回值
     *
     * @param returnData 弹窗回调的参数值，转换关系ID
     */
    private void doSetTaskTransRelation(Object returnData) {
        // A null result means the relation form closed without returning an id, and nothing
        // changes.
        if (returnData == null) {
            return;
        }
        //回传的转换关系ID
        Long transRelationId = IDUtils.toLong(returnData);
        // 有回传值，查询获取转换关系
        TaskTransRelation taskTransRelation = TaskTransRelationServiceHelper
                .getTaskTransRelationMap(Collections.singleton(transRelationId)).get(transRelationId);

        //选中两行确定先后顺序
        EntryGrid control = (EntryGrid) this.getControl(NODE_ENTRY);
        // The two rows are read from the grid selection at callback time, sorted by orderseq as in
        // getSelectNodeTransRelationId, so the same lower-to-higher line is the one updated.
        int[] selectRows = control.getSelectRows();
        Integer select1 = (Integer) this.getModel().getValue("orderseq", selectRows[0]);
        Integer select2 = (Integer) this.getModel().getValue("orderseq", selectRows[1]);
        // With equal orders the first selected row becomes the source.
        int sourceNodeRow = select1>select2 ? selectRows[1] : selectRows[0];
        int targetNodeRow = select1>select2 ? selectRows[0] : selectRows[1];
        String sourceNodeNum = (String) this.getModel().getValue("nodenumber", sourceNodeRow);
        String targetNodeNum = (String) this.getModel().getValue("nodenumber", targetNodeRow);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(LINE_ENTRY);
        Optional<DynamicObject> first = entryEntity.stream().filter(e ->
                StringUtils.equals(e.getString("sourcenodenum"), sourceNodeNum) &&
                        StringUtils.equals(e.getString("targetnodenum"), targetNodeNum)).findFirst();
        DynamicObject object;
        // An existing source-to-target line is updated in place; otherwise a new row gets a
        // "taskLine-" number from a global id plus both node numbers.
        if (first.isPresent()) {
            object = first.get();
        } else {
            int newEntryRow = this.getModel().createNewEntryRow(LINE_ENTRY);
            object = this.getModel().getEntryRowEntity(LINE_ENTRY, newEntryRow);
            object.set("linenumber", "taskLine-" + GlobalIdUtil.genGlobalLongId());
            object.set("sourcenodenum", sourceNodeNum);
            object.set("targetnodenum", targetNodeNum);
        }
        // The line's name comes from the loaded relation and is later shown in the nodes' pre and
        // next relation columns.
        object.set("linename", taskTransRelation.getName());
        object.set("transrelation_id", transRelationId);
        this.getView().updateView(LINE_ENTRY);

        this.loadTaskNodeEntryShowInfo();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the set is read for the row index.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // Every changed field name is stored in the page cache, so at confirm time it holds the
        // last field changed, which the rollback restores.
        this.getOrCacheChangeControlKey(name);
        if ("orgview".equals(name) || "year".equals(name) || "version".equals(name) || "datatype".equals(name)) {
            Object oldValue = changeData.getOldValue();
            DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity(NODE_ENTRY);
            // The prompt appears only when a header field had a previous value and some node row
            // already has a node number; a first-time fill or an unused grid goes through
            // silently.
            if (oldValue instanceof DynamicObject
                    && nodeEntry.size() > 0
                    && nodeEntry.stream().anyMatch(r -> StringUtils.isNotEmpty(r.getString("nodenumber")))) {
                Long id = ((DynamicObject) oldValue).getLong("id");
                BasedataEdit control = (BasedataEdit) this.getControl(name);
                // The old id is cached so that choosing Cancel can put it back.
                this.getOrCacheViewOrYvdOldValue(id);
                this.getView().showConfirm(ResManager.loadResFormat("修改任务执行顺序基本信息“%1”会将分录数据清空，是否继续？","TaskFlowEditPlugin_11", "epm-eb-formplugin",
                        new Object[]{control.getDisplayName().getLocaleValue()}),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("viewOrYvdChanged", this));
            }
        } else if ("subtasks".equals(name)) {
            subTaskChanged(rowIndex);
        } else if("subtasknameshow".equals(name)){
            subTaskNameShowClear(rowIndex);
        }
    }

    /**
     * 子任务名字段为空时，将任务清单名称、子任务ID、执行组织清空
     * @param rowIndex 变更的行索引
     */
    private void subTaskNameShowClear(int rowIndex) {
        Object value = this.getModel().getValue("subtasknameshow", rowIndex);
        // Clearing the subtask-name text also clears the task list name, subtasks and execution
        // org of that row.
        if(this.isEmpty(value)){
            this.getModel().setValue("tasklistname", null,rowIndex);
            this.getModel().setValue("subtasks", null,rowIndex);
            this.getModel().setValue("executeorg",null,rowIndex);
        }
    }

    /**
     * 确认取消后处理的业务
     * @param event 消息弹窗事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Only the header-change prompt is handled here.
        if ("viewOrYvdChanged".equals(callBackId)) {
            viewOrYvdChanged(result);
        }
    }

    /**
     * 视图、期间、版本或数据类型字段修改确认后的回调处理
     *
     * @param result 消息弹窗选择结果
     */
    private void viewOrYvdChanged(MessageBoxResult result) {
        if (result == MessageBoxResult.Yes) {
            // Yes rebuilds the default ten empty node rows and clears all lines.
            this.setDefaultNodeEntry();
        } else {
            String controlKey = this.getOrCacheChangeControlKey(null);
            Long oldValue = this.getOrCacheViewOrYvdOldValue(null);
            if (StringUtils.isNotEmpty(controlKey) && IDUtils.isNotEmptyLong(oldValue)) {
                // beginInit/endInit keep the restore from raising propertyChanged again, which
                // would show the prompt once more; updateView then pushes the value to the field.
                this.getModel().beginInit();
                this.getModel().setValue(controlKey, oldValue);
                this.getModel().endInit();
                this.getView().updateView(controlKey);
            }
        }
    }

    private void setDefaultNodeEntry() {
        // The node grid is emptied first, so rows with their subtasks and node numbers are dropped
        // before the ten new rows are made.
        this.getModel().deleteEntryData(NODE_ENTRY);

        int[] index = this.getModel().batchCreateNewEntryRow(NODE_ENTRY, 10);
        // Orders 1 to 10 are set inside beginInit/endInit so propertyChanged is not raised for
        // them.
        this.getModel().beginInit();
        for (int i = 0; i < index.length; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(NODE_ENTRY, index[i]);
            rowEntity.set("orderseq", i + 1);
        }
        this.getModel().endInit();
        this.getView().updateView(NODE_ENTRY);

        // Lines are cleared last because their node numbers no longer exist.
        this.getModel().deleteEntryData(LINE_ENTRY);
    }


    /**
     * 子任务基础资料字段修改事件，默认带出任务名称
     *
     * @param rowIndex 修改的行索引号，从0开始
     */
    private void subTaskChanged(int rowIndex) {
        DynamicObjectCollection subTasks = (DynamicObjectCollection) this.getModel().getValue("subtasks", rowIndex);
        if (CollectionUtils.isNotEmpty(subTasks)) {
            // The node name comes from the first chosen subtask.
            DynamicObject subtask = subTasks.get(0);
            String name = subtask.getString("fbasedataid.name");
            String nodeNum = (String) this.getModel().getValue("nodenumber",rowIndex);
            // A "taskNode-" number is generated only when the row has none, so lines that already
            // reference this node stay linked.
            if(StringUtils.isEmpty(nodeNum) ){
                this.getModel().setValue("nodenumber", "taskNode-" + GlobalIdUtil.genGlobalLongId(), rowIndex);
            }
            this.getModel().setValue("nodename", name, rowIndex);
        }
        // Display columns are rebuilt even when the subtasks were cleared.
        this.loadTaskNodeEntryShowInfo();
    }

    /**
     * 打开页面时锁定
     */
    private void lock() {
        Long id = (Long) this.getModel().getValue("id");
        // Only saved records, with an id, are locked; if the lock fails, checkIsLockInPage handles
        // the view.
        if(IDUtils.isNotNull(id)) {
            boolean lock = TaskFlowLockHelper.lock(id, this.getModelId());
            if (!lock) {
                TaskFlowLockHelper.checkIsLockInPage(id, this.getModelId(), this.getView());
            }
        }
    }

    /**
     * 关闭页面时解锁
     */
    private void unlock() {
        Long id = (Long) this.getModel().getValue("id");
        if(IDUtils.isNotNull(id)) {
            TaskFlowLockHelper.unlock(id, this.getModelId());
        }
    }


    /**
     * 获取或缓存任务流程的视图或年度更改前的旧值
     *
     * @param oldValue 旧值
     * @return 旧值数据
     */
    private Long getOrCacheViewOrYvdOldValue(Long oldValue) {
        // Doubles as getter and setter: a null argument reads the cached id, and any other value
        // is stored and 0 is returned.
        if (oldValue == null) {
            return IDUtils.toLong(this.getPageCache().get("viewOrYvdOldValue"));
        }
        this.getPageCache().put("viewOrYvdOldValue", String.valueOf(oldValue));
        return 0L;
    }



    /**
     * 获取或缓存更改的控件key
     *
     * @param controlKey 控件key
     * @return 控件key
     */
    private String getOrCacheChangeControlKey(String controlKey) {
        // Same getter/setter pattern: null reads the cached field name, and any other value is
        // stored and null is returned.
        if (controlKey == null) {
            return this.getPageCache().get("changeControlKey");
        }
        this.getPageCache().put("changeControlKey", controlKey);
        return null;
    }

    @Override
    public Long getModelId() {
        // The model id comes from the form's "model" base data field, set from the custom
        // parameter for new flows.
        return this.getBaseEditId("model");
    }

    public Long getOrgViewId(){
        return this.getBaseEditId("orgview");
    }


    /**
     * Returns the id of the referenced base data record, or 0 when the field is empty.
     */
    public Long getBaseEditId(String baseEditName){
        DynamicObject baseEdit = (DynamicObject) this.getModel().getValue(baseEditName);
        if(baseEdit != null){
            return baseEdit.getLong("id");
        }else{
            return 0L;
        }
    }


}
