/*
 * Drives a supervision-reminder form with three linked parts: a left tree of organisation nodes
 * built from task packages passed in as a form parameter, an entry grid listing the clicked node's
 * subtree with task counts and executors, and an F7 selected list mirroring the organisations
 * picked in the grid. initData builds the tree once after new data is created and caches it.
 * getOrCacheTreeNode stores executors as indexes into a shared user index map and turns them back
 * into user ids on read. The selected organisation ids are kept under SelOrgIds and stay in step
 * through grid selection, list removal and node clicks, which reselect rows. The OK button gathers
 * the executors of the selected organisations and hands them to TaskProcessUtil.openMessageAndSet.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.map.ItemIndexMap;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.task.process.TaskProcessUtil;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskRemindTreeNode;

public class BgTaskSupervisionRemindPlugin extends AbstractListPlugin implements TreeNodeClickListener, RowClickEventListener, F7SelectedListRemoveListener, HyperLinkClickListener, SelectRowsEventListener {

    private static final String TASKALL="taskall";
    private static final String TASKUNFINISHED="taskunfinished";
    private static final String TSAKSUBMITTED="tsaksubmitted";
    private static final String ENTRYENTITY="entryentity";
    private static final String BTNOK="btnok";
    private static final String EXECUTORNAME="executorname";
    private static final String F7SELECTEDLISTAP="f7selectedlistap";
    private static final String EXECUTORID="executorid";
    private static final String TASKNAME="taskname";
    private static final String PERSONIDMAP="personIdMap";
    private static final String TREEVIEWAP="treeviewap";


    private Long modelId;
    private Long bizModelId;
    private Long orgViewId;




    /**
     * Registers the grid's selection listener; selectRowsChange is what keeps the stored
     * organisation set and the F7 list in step with the grid.
     */
    @Override//列表（单据）初始化事件
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addSelectRowsListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // IClickListener事件注册
        this.addClickListeners( BTNOK);
        TreeView tview = this.getControl(TREEVIEWAP);
        tview.addTreeNodeClickListener(this);
        tview.addTreeNodeClickListener(this);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);

        // Single removal and remove-all from the selected list both arrive in RemoveClick, where
        // remove-all is told apart by a null parameter.
        F7SelectedList f7select = this.getControl(F7SELECTEDLISTAP);
        f7select.addF7SelectedListRemoveListener(this);
        f7select.addF7SelectedListRemoveAllListener(this);
    }

    @Override//树节点单击
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are the Long ids written by buildTree, or "0" for the synthetic root, so
        // refrushBillList can parse them back.
        String clickNodeId = (String) evt.getNodeId();
        refrushBillList(clickNodeId);

    }


    /**
     * Memo of the tree root for this plugin instance; the form-level copy is read or written
     * through getOrCacheObj under the key leftTreeRoot.
     */
    private TaskRemindTreeNode leftTreeRoot;
    /**
     * With null, returns the tree: on first use it fills the field from the stored copy and turns
     * each node's executor indexes back into user ids through the user index map, and an absent
     * copy gives an empty root with id 0. With a tree, converts its executor user ids into indexes
     * and stores it as the new root, so the stored tree carries integer indexes rather than ids.
     */
    private TaskRemindTreeNode getOrCacheTreeNode(TaskRemindTreeNode treeNode){
        if (treeNode == null) {
            if (this.leftTreeRoot == null) {
                this.leftTreeRoot = getOrCacheObj(null, null, "leftTreeRoot"
                    , true, TaskRemindTreeNode.class, true);
                if (this.leftTreeRoot != null) {
                    ItemIndexMap<Long> userInfo = getOrCacheUserInfo(null);
                    if (userInfo != null) {
                        this.leftTreeRoot.iterate(node->{
                            if (node.getExecutor() != null) {
                                List<Long> executorIds = new LinkedList<>();
                                for (Integer executorIndex : node.getExecutor()) {
                                    executorIds.add(userInfo.getKeyByIndex(executorIndex));
                                }
                                node.setExecutorIds(executorIds);
                            }
                        });
                    }
                } else {
                    this.leftTreeRoot = new TaskRemindTreeNode(0L, "root");
                }
            }
            treeNode = this.leftTreeRoot;
        }else {
            ItemIndexMap<Long> userInfo = this.getOrCacheUserInfo(null);
            // No index map exists yet, so one is built from the whole tree, which also assigns
            // every node's indexes.
            if (userInfo == null) {
                loadAndUpdateUserInfo(treeNode);
            }else {
                // 逆转换
                treeNode.iterate(node -> {
                    if (node.getExecutor() == null && node.getExecutorIds() != null) {
                        List<Integer> executorIndex = new LinkedList<>();
                        for (Long executorId : node.getExecutorIds()) {
                            executorIndex.add(userInfo.getIndexByKey(executorId));
                        }
                        node.setExecutor(executorIndex);
                    }
                });
            }
            this.leftTreeRoot = treeNode;
            getOrCacheObj(treeNode, this.leftTreeRoot, "leftTreeRoot", true, TaskRemindTreeNode.class, true);

        }
        return treeNode;
    }



    /**
     * Builds a fresh index map over every executor id in the tree, writes each node's indexes in
     * the order of its id list, and stores the map. Each id goes through getOrPutIndexByKey, so an
     * id that appears on several nodes is looked up by the same key.
     */
    private ItemIndexMap<Long> loadAndUpdateUserInfo(TaskRemindTreeNode treeNode){
        ItemIndexMap<Long> result = new ItemIndexMap<>();
        treeNode.iterate(node->{
            List<Long> executorIds = node.getExecutorIds();
            if (executorIds != null) {
                List<Integer> idsIndex = new ArrayList<>(executorIds.size());
                for (Long executor : executorIds) {
                    // 添加新的值
                    idsIndex.add(result.getOrPutIndexByKey(executor));
                }
                node.setExecutor(idsIndex);
            }
        });
        getOrCacheUserInfo(result);
        return result;
    }

    private ItemIndexMap<Long> userInfoIndexMap;
    /**
     * Null reads the map, memoised in the field; a non-null map is written under UserInfoIndexMap
     * and becomes the field value.
     */
    private ItemIndexMap<Long> getOrCacheUserInfo(ItemIndexMap<Long> userInfoIndexMap){
        this.userInfoIndexMap = getOrCacheObj(userInfoIndexMap, this.userInfoIndexMap
            , "UserInfoIndexMap", false, ItemIndexMap.class, true);
        return this.userInfoIndexMap;
    }


    /**
     * Rebuilds the grid for the clicked node. Every node in its subtree that is a member of the
     * entity dimension under the current org view gets a row with id, name, task count under
     * nostart and its executors; nodes with no such member are skipped. Rows whose organisation is
     * in the stored selected set are reselected, so a selection survives moving between tree
     * nodes.
     */
    private void  refrushBillList(String clickNodeId){
        // 活得当前树节点对应的的子节点 主体集合
        Long treeNodeId = Long.valueOf(clickNodeId);
        // Clearing first keeps rows from the previous node from mixing with the new ones.
        this.getModel().deleteEntryData(ENTRYENTITY);
        TaskRemindTreeNode treeNode = this.getOrCacheTreeNode(null);
        TaskRemindTreeNode clickNode = treeNode.getChildNode(treeNodeId);
        if (clickNode != null) {
            DynamicObjectCollection entryRows = getModel().getEntryEntity(ENTRYENTITY);
            Dimension entityCache = getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber());
            // Executor ids from the whole subtree are gathered first so users are loaded in one
            // query instead of once per row.
            Set<Long> executorIds = new HashSet<>(16);
            clickNode.iterate(node -> {
                if (node.getExecutorIds() != null) {
                    executorIds.addAll(node.getExecutorIds());
                }
            });
            Map<Object, DynamicObject> userObjs = BusinessDataServiceHelper.loadFromCache("bos_user"
                , "id,number,name", new QFilter("id", "in", executorIds.toArray()).toArray(), null);
            // 已选组织
            Set<Long> selOrgIds = this.getOrCacheSelOrgIds(null);
            List<Integer> selRowIndex = new LinkedList<>();
            Long orgViewId = this.getOrgViewId();
            clickNode.iterate(node -> {
                Member member = entityCache.getMember(orgViewId, node.getId());
                if (member != null) {
                    DynamicObject newRow = entryRows.addNew();
                    newRow.set("id", node.getId());
                    newRow.set(TASKNAME, member.getName());
                    newRow.set("nostart", node.getTaskCount());
                    TaskProcessUtil.fillMultiBaseData(newRow, "executors", node.getExecutorIds(),userObjs);
                    // 标记更新选中行
                    if (selOrgIds.contains(node.getId())) {
                        // The new row was just appended, so its index is size minus one; the third
                        // row added gets index 2.
                        selRowIndex.add(entryRows.size() - 1);
                    }
                }
            });
            // Cache and view are refreshed only when rows were added; selectRows still runs, and
            // with an empty list it selects nothing.
            if (entryRows.size() > 0) {
                getModel().updateEntryCache(entryRows);
                this.getView().updateView(ENTRYENTITY);
            }
            this.selectRows(selRowIndex);
        }
    }


    @Override//数据改变
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            // 打开设置
            this.openSetting();
        }
    }


    @SuppressWarnings("Duplicates")
    private void openSetting(){
        Set<Long> selOrgIds = this.getOrCacheSelOrgIds(null);
        if (!selOrgIds.isEmpty()) {
            // 所有人员
            TaskRemindTreeNode taskRemindTreeNode = this.getOrCacheTreeNode(null);
            Set<Long> userIds = new HashSet<>(16);
            taskRemindTreeNode.iterate(treeNode -> {
                if (selOrgIds.contains(treeNode.getId()) && treeNode.getExecutorIds() != null) {
                    userIds.addAll(treeNode.getExecutorIds());
                }
            });
            TaskProcessUtil.openMessageAndSet(userIds, this.getView());
        } else{
            //请选择任务编制主体
            throw new KDBizException(ResManager.loadKDString("请选择任务编制主体。","BgTaskSupervisionRemindPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }



    @Override//F7选择
    public void RemoveClick(F7SelectedListRemoveEvent event) {
        // The parameter is the removed item's value, which updateSelList sets to the organisation
        // id as a string; a null parameter is handled as removing everything.
        Object param = event.getParam();
        Set<Long> selOrgIds = this.getOrCacheSelOrgIds(null);
        if (param != null) {
            Long orgId = Long.valueOf((String)param);
            selOrgIds.remove(orgId);
        } else {
            selOrgIds.clear();
        }
        // Writes the changed set back so later reads see the removal.
        this.getOrCacheSelOrgIds(selOrgIds);

        // Unticks grid rows of removed organisations by reselecting only those still in the set.
        this.selectRows(selOrgIds);
    }


    /**
     * Maps selected organisation ids to positions in the current grid; ids without a row are
     * ignored.
     */
    private void selectRows(Set<Long> selOrgIds) {
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Integer> checkIndex = new LinkedList<>();
        for (int index = 0; index < entryRows.size(); index++) {
            if (selOrgIds.contains(entryRows.get(index).getLong("id"))) {
                checkIndex.add(index);
            }
        }
        this.selectRows(checkIndex);
    }

    private void selectRows(List<Integer> checkIndex){
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] rowIndex = CommonServiceHelper.changeIntArrays(checkIndex);
        // The first selected row gets focus, or row 0 when nothing is selected.
        entryGrid.selectRows(rowIndex, rowIndex.length > 0 ? rowIndex[0] : 0);
    }

    @Override//行选择
    public void selectRowsChange(SelectRowsEvent evt) {
        updateSelList(evt.getNewRows(), evt.getOldRows());
    }

    @SuppressWarnings("Duplicates")
    private void updateSelList(List<Integer> newRows, List<Integer> oldRows) {
        Set<Integer> newRowIndexSet = new HashSet<>(newRows);
        List<Integer> oldRowIndexList = new LinkedList<>(oldRows);
        Iterator<Integer> iterator = oldRowIndexList.iterator();
        while (iterator.hasNext()) {
            Integer index = iterator.next();
            if (newRowIndexSet.remove(index)) {
                iterator.remove();
            }
        }
        Set<Long> selOrgIds = this.getOrCacheSelOrgIds(null);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        for (Integer seq : newRowIndexSet) {
            // Indexes past the current row count are skipped.
            if (seq < rows.size()) {
                selOrgIds.add(rows.get(seq).getLong("id"));
            }
        }
        for (Integer seq : oldRowIndexList) {
            if (seq < rows.size()) {
                selOrgIds.remove(rows.get(seq).getLong("id"));
            }
        }
        // The F7 list is refreshed first, then the set is written back.
        this.updateSelList(selOrgIds);
        this.getOrCacheSelOrgIds(selOrgIds);
    }


    @SuppressWarnings("Duplicates")
    private void updateSelList(Set<Long> selOrgIds) {
        List<ValueTextItem> valueTextItems = new ArrayList<>(selOrgIds.size());
        F7SelectedList list = this.getControl(F7SELECTEDLISTAP);
        if (selOrgIds.size() > 0) {
            Dimension entityCache = getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber());
            if (entityCache != null) {
                Long orgViewId = this.getOrgViewId();
                for (Long orgId : selOrgIds) {
                    Member member = entityCache.getMember(orgViewId, orgId);
                    if (member != null) {
                        valueTextItems.add(new ValueTextItem(member.getId().toString(), member.getName()));
                    }
                }
            }
        }
        list.removeAllItems();
        list.addItems(valueTextItems);
    }


    /**
     * Reads a custom form parameter as a Long: empty or "0" gives 0, and other text is parsed,
     * throwing NumberFormatException if it is not numeric.
     */
    private Long loadIdFromForm(String paramKey){
        String modelIdStr = (String) this.getFormCustomParam(paramKey);
        if (isEmpty(modelIdStr) || modelIdStr.equals("0")) {
            return 0L;
        } else {
            return Long.valueOf(modelIdStr);
        }
    }

    /**
     * loadIdFromForm never returns null, so the parameter is read only on the first call; the two
     * getters below work the same way.
     */
    @Override
    public Long getModelId() {
        if (this.modelId == null) {
            this.modelId = this.loadIdFromForm("modelId");
        }
        return this.modelId;
    }

    public Long getOrgViewId() {
        if (this.orgViewId == null) {
            this.orgViewId = this.loadIdFromForm("orgViewId");
        }
        return this.orgViewId;
    }

    public Long getBizModelId() {
        if (this.bizModelId == null) {
            this.bizModelId = this.loadIdFromForm("bizModelId");
        }
        return this.bizModelId;
    }

    @Override // 行单击
    public void entryRowClick(RowClickEvent evt) {

    }

    /**
     * Null reads the selected organisation ids stored under SelOrgIds, and a non-null set writes
     * it. Callers use the result without a null check and change it in place before writing it
     * back.
     */
    private Set<Long> getOrCacheSelOrgIds(Set<Long> selOrgIds){
        return getOrCacheObjWithDef(selOrgIds, null, "SelOrgIds"
            , true, HashSet.class, false);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initData();
    }


    /**
     * Deserialises the task packages, fetches their task processes, groups them by package id,
     * builds the organisation tree, stores it and shows it. An empty package map or no task
     * processes leaves tree and grid empty.
     */
    private void initData(){
        Map<Long, TaskPackage> taskPackageMap = this.getTaskPackageFromForm();
        if (taskPackageMap.isEmpty()) {
            return;
        }
        List<TaskProcess> taskProcessMap = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackageMap, this.getModelId(), this.getBizModelId(),
            null, true, false);
        if (taskProcessMap.isEmpty()) {
            return;
        }
        Map<Long, Collection<TaskProcess>> taskProcessMapByPackage = new HashMap<>(16);
        for (TaskProcess taskProcess : taskProcessMap) {
            Long taskPackageId = taskProcess.getTaskInfo().getTaskPackage().getId();
            // Processes keep their fetched order within each package.
            taskProcessMapByPackage.computeIfAbsent(taskPackageId, key -> new LinkedList<>())
                .add(taskProcess);
        }

        TaskRemindTreeNode root = (TaskRemindTreeNode) TaskProcessUtil.buildOrgTree(taskProcessMapByPackage.values(), TaskRemindTreeNode.class
            , this.getOrgViewId(), this.getModelId());
        // Storing converts executor ids to indexes on root and sets the field that refrushBillList
        // reads when initLeftTree loads the first node.
        this.getOrCacheTreeNode(root);
        this.initLeftTree(root);
    }

    private Map<Long, TaskPackage> getTaskPackageFromForm(){
        // The parameter is a Base64-serialised map of package id to TaskPackage; an absent or
        // empty value gives an empty map.
        String paramStr = (String) getFormCustomParam("taskPackageMap");
        if (notEmpty(paramStr)) {
            Map<Long, TaskPackage> result = (Map<Long, TaskPackage>) SerializationUtils.deSerializeFromBase64(paramStr);
            return result;
        }
        return new HashMap<>(16);
    }

    /**
     * Hangs the built nodes under a synthetic root with id "0" and expands it. If there is at
     * least one child, it fills the grid for the first child and focuses it.
     */
    private void initLeftTree(TaskRemindTreeNode root){
        TreeView treeView = this.getControl(TREEVIEWAP);
        TreeNode rootNode = new TreeNode();
        rootNode.setId("0");
        rootNode.setText("root");
        buildTree(root, rootNode);
        treeView.addNode(rootNode);
        treeView.expand(rootNode.getId());
        if (notEmpty(rootNode.getChildren())) {
            this.refrushBillList(rootNode.getChildren().get(0).getId());
            treeView.focusNode(rootNode.getChildren().get(0));
        }
    }

    /**
     * Depth-first copy of the data tree into view nodes, using each node's Long id as the text id
     * so treeNodeClick can parse it back.
     */
    private void buildTree(TaskRemindTreeNode nodeData, TreeNode parentTreeNode){
        if (nodeData.hasChild()) {
            for (TaskRemindTreeNode childNodeData : nodeData.getChildren()) {
                TreeNode childNode = new TreeNode();
                childNode.setId(childNodeData.getId().toString());
                childNode.setText(childNodeData.getName());
                parentTreeNode.addChild(childNode);
                buildTree(childNodeData, childNode);
            }
        }
    }


}
