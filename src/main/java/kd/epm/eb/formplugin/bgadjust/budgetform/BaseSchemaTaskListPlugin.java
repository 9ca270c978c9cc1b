/*
 * Drives a list page with a budget-period tree on the left and a bill list on the right, for
 * choosing the budgeting-scheme tasks a budget form will change. After binding, it reads the
 * Base64-serialized task list from the schemaTaskCache show parameter. It groups the tasks by
 * business model, turns them into a business-model/budget-period tree, and caches the tree in the
 * page cache. It then focuses and clicks the first business-model node. Each click stores the node
 * id in the page cache and reloads the list, and setFilter reads the cached tree and node id back
 * to narrow rows by model, business model and period. Subclasses decide which rows are selected
 * after each load.
 */
package kd.epm.eb.formplugin.bgadjust.budgetform;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.IDUtils;

/**
 * Acts as its own tree-click and filter listener; subclasses supply only selectEntryRows.
 */
public abstract class BaseSchemaTaskListPlugin extends AbstractListPlugin implements TreeNodeClickListener, SetFilterListener {

    @Override
    public void initialize() {
        // Registers this plugin for node clicks on treeviewap and for filter building on
        // billlistap, which is what makes treeNodeClick and setFilter below run.
        super.initialize();

        TreeView viewTree = this.getControl("treeviewap");
        viewTree.addTreeNodeClickListener(this);

        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 缓存的是该预算表所要修改的编制方案任务
        String schemaTaskCache = (String) getView().getFormShowParameter().getCustomParam("schemaTaskCache");
        if (StringUtils.isEmpty(schemaTaskCache)) {
            return;
        }
        // An empty parameter or an empty deserialized list leaves the tree and list untouched.
        List<AssignSchemaTaskDto> schemaTaskDtoList = (List<AssignSchemaTaskDto>) SerializationUtils.deSerializeFromBase64(schemaTaskCache);
        if (CollectionUtils.isEmpty(schemaTaskDtoList)) {
            return;
        }

        // The LinkedHashMap keeps business models in first-seen order, and the HashSet drops
        // repeated periods: tasks (m1,p1), (m1,p2), (m2,p1), (m1,p1) give {m1:[p1,p2], m2:[p1]}.
        Map<Long, Set<Long>> bizModelPeriodMap = new LinkedHashMap<>(schemaTaskDtoList.size());
        schemaTaskDtoList.stream().forEach(dto -> {
            Long bizModel = dto.getBizModelId();
            Long periodId = dto.getPeriodId();
            Set<Long> periodIds = bizModelPeriodMap.computeIfAbsent(bizModel, v -> new HashSet<>(16));
            periodIds.add(periodId);
        });

        // The tree is built and cached before rows are selected, because setFilter reads the
        // cached tree when the list loads.
        initLeftTree(bizModelPeriodMap);

        selectEntryRows();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();

        // setFilter reads cbchildren to choose between the focused period alone and a wider period
        // range, so the list is reloaded when it changes.
        switch (key) {
            case "cbchildren":
                refreshList();
                break;
            default:
                break;
        }
    }

    /**
     * 选中传递过来的组织和预算期间对应的行
     */
    protected abstract void selectEntryRows();

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String focusNodeId = (String) evt.getNodeId();
        // The node id is cached before the early return, so setFilter always sees the latest
        // focus, even when no task parameter was passed.
        this.cacheNodeId(focusNodeId);

        String schemaTaskCache = (String) getView().getFormShowParameter().getCustomParam("schemaTaskCache");
        if (StringUtils.isEmpty(schemaTaskCache)) {
            return;
        }

        refreshList();

        selectEntryRows();
    }

    /**
     * 初始化左侧树
     */
    private void initLeftTree(Map<Long, Set<Long>> bizModelPeriodMap) {
        TreeView viewTree = this.getControl("treeviewap");
        // Clears earlier nodes so a rebuild does not add them twice.
        viewTree.deleteAllNodes();

        TreeNode rootNode = buildPeriodRootNode(bizModelPeriodMap);

        // The tree is serialized into the page cache under periodTreeNodeCache, and setFilter
        // rebuilds it from there on each request, so this must happen before the click below.
        F7TreeUtils.cacheTreeNodeData(getPageCache(), "periodTreeNodeCache", rootNode);

        viewTree.addNode(rootNode);
        viewTree.updateNode(rootNode);
        List<TreeNode> children = rootNode.getChildren();
        // Clicking the first business-model node caches its id and loads the list for that
        // business model. With no business models the root is clicked instead, and because the
        // root carries no data, only the model filter applies.
        if (CollectionUtils.isNotEmpty(children)) {
            TreeNode treeNode = children.get(0);
            viewTree.expand(treeNode.getId());
            viewTree.focusNode(treeNode);
            viewTree.treeNodeClick("", treeNode.getId());
        } else {
            viewTree.expand(rootNode.getId());
            viewTree.focusNode(rootNode);
            viewTree.treeNodeClick("", rootNode.getId());
        }
    }

    /**
     * 构建根节点
     */
    private TreeNode buildPeriodRootNode(Map<Long, Set<Long>> bizModelPeriodMap) {
        // Loads all business models in one call. Ids with no loaded record are skipped below, so
        // their tasks get no node.
        Map<Object, DynamicObject> bizModelMap = BusinessDataServiceHelper.loadFromCache(bizModelPeriodMap.keySet()
                .toArray(), "eb_businessmodel");
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        // Period members are looked up in the cache of the model passed as the modelId parameter.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // The root has an empty id and parent id and no data; setFilter treats a focused root as
        // model-only.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("");
        rootNode.setText("root");
        rootNode.setParentid("");

        //treeNodeMap的key:#号分割的id，value:treeNode
        for (Map.Entry<Long, Set<Long>> bizModelPeriodEntry : bizModelPeriodMap.entrySet()) {
            Long bizModelId = bizModelPeriodEntry.getKey();
            DynamicObject bizModelObj = bizModelMap.get(bizModelId);
            if (bizModelObj == null) {
                continue;
            }

            TreeNode bizModelNode = new TreeNode();
            // A business-model node id is the plain id without '#'; sortTreeNode and setFilter
            // rely on that to tell it from period nodes.
            bizModelNode.setId(bizModelId.toString());
            bizModelNode.setText(bizModelObj.getString("name"));
            Map<String, Object> dataMap = new HashMap<>(1);
            dataMap.put("bizModel", bizModelId);
            dataMap.put("nodeType", "bizmodel");
            bizModelNode.setData(dataMap);

            Set<Long> periodIds = bizModelPeriodEntry.getValue();
            // Period nodes are keyed as businessModelId#periodId. The first node built for a key
            // is kept, so an ancestor shared by several periods appears once.
            Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
            for (Long periodId : periodIds) {
                Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodId);
                if (member == null) {
                    continue;
                }
                //处理父节点
                List<Member> parentMemberList = modelCacheHelper.getParents(null, member, true);
                for (Member parentMember : parentMemberList) {
                    Long id = parentMember.getId();
                    Long parentId = parentMember.getParentId();
                    if (IDUtils.isNull(parentId)) {
                        continue;
                    }
                    TreeNode treeNode = buildPeriodTreeNode(bizModelId, id, parentMember.getNumber(), parentMember.getName(), parentId);
                    if (!treeNodeMap.containsKey(bizModelId + "#" + id)) {
                        treeNodeMap.put(bizModelId + "#" + id, treeNode);
                    }
                }
            }

            // Links the nodes into a hierarchy: each goes under its parent if that has a node,
            // else under its nearest ancestor that has one, else under the business-model node.
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode node = entry.getValue();
                String parentId = node.getParentid();
                if (StringUtils.isEmpty(parentId)) {
                    bizModelNode.addChild(node);
                    continue;
                }

                TreeNode parent = getParentNode(node, treeNodeMap, modelCacheHelper);
                // 找不到父节点时挂到业务模型节点下
                if (parent == null) {
                    node.setParentid(bizModelNode.getId());
                    bizModelNode.addChild(node);
                    continue;
                }
                List<TreeNode> children = parent.getChildren();
                // A freshly built node may have a null children list, so it is created on first
                // use.
                if (children == null) {
                    children = new ArrayList<>(10);
                    parent.setChildren(children);
                }
                children.add(node);
            }

            rootNode.addChild(bizModelNode);
        }
        // Sorts every level once all business models are attached.
        sortTreeNode(rootNode, getPeriodSeqMap(modelCacheHelper));

        return rootNode;
    }

    /**
     * Returns the parent node from treeNodeMap, or the nearest ancestor with a node, rewriting the
     * node's parentid to it; returns null if none is found. Example: for node 7#30 whose parent
     * 7#20 has no node, it walks period 20's parents and, finding 7#10, re-parents 7#30 to 7#10.
     */
    private TreeNode getParentNode(TreeNode node, Map<String, TreeNode> treeNodeMap, IModelCacheHelper modelCacheHelper) {
        String parentId = node.getParentid();
        TreeNode parent = treeNodeMap.get(parentId);
        if (parent == null) {
            // The part after '#' is the period id and the part before is the business model id,
            // used to rebuild candidate keys.
            String[] parentNodeIdArr = parentId.split("#");
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, IDUtils.toLong(parentNodeIdArr[1]));
            List<Member> parentMemberList = modelCacheHelper.getParents(null, member, false);
            for (Member parentMember : parentMemberList) {
                Long parentMemberId = parentMember.getId();
                parent = treeNodeMap.get(parentNodeIdArr[0] + "#" + parentMemberId);
                if (parent != null) {
                    node.setParentid(parent.getId());
                    break;
                }
            }
        }
        return parent;
    }

    /**
     * Both the id and the parent id carry the business-model prefix, so the same period under two
     * business models yields two distinct nodes.
     */
    private TreeNode buildPeriodTreeNode(Long bizModelId, Long periodId, String number, String name, Long parentId) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(bizModelId + "#" + periodId);
        treeNode.setLongNumber(number);
        treeNode.setText(name);
        treeNode.setParentid(bizModelId + "#" + parentId);
        Map<String, Object> dataMap = new HashMap<>(2);
        dataMap.put("bizModel", bizModelId);
        dataMap.put("nodeType", "period");
        treeNode.setData(dataMap);

        return treeNode;

    }

    /**
     * 【方法说明】: 从缓存中获取树的根节点
     */
    private TreeNode getCacheTree() {
        // Rebuilds the tree from the string cached in initLeftTree; setFilter treats a null result
        // as no tree.
        String treeRootNodeStr = getPageCache().get("periodTreeNodeCache");
        return F7TreeUtils.getCacheTreeNodeData(treeRootNodeStr);
    }

    /**
     * 从大到小排序
     */
    private void sortTreeNode(TreeNode treeNode, Map<Long, Integer> periodSeqMap) {
        if (CollectionUtils.isEmpty(treeNode.getChildren())) {
            return;
        }

        List<TreeNode> children = treeNode.getChildren();
        // Orders period siblings by their position in the period dimension, larger position first:
        // positions 5 and 2 put 5 ahead of 2. Equal positions, periods missing from the map and
        // business-model nodes (ids without '#') return 1 instead.
        children.sort((t1, t2) -> {
            if (t1.getId().contains("#") && t2.getId().contains("#")) {
                String[] nodeId1 = t1.getId().split("#");
                String[] nodeId2 = t2.getId().split("#");
                Long periodId1 = IDUtils.toLong(nodeId1[1]);
                Long periodId2 = IDUtils.toLong(nodeId2[1]);
                Integer seq1 = periodSeqMap.get(periodId1);
                Integer seq2 = periodSeqMap.get(periodId2);
                if (seq1 != null && seq2 != null) {
                    if (seq1.compareTo(seq2) == 0) {
                        return 1;
                    }
                    return seq2.compareTo(seq1);
                }
            }
            return 1;
        });

        // Repeats the sort on every level below.
        for (TreeNode child : children) {
            sortTreeNode(child, periodSeqMap);
        }
    }

    private Map<Long, Integer> getPeriodSeqMap(IModelCacheHelper modelCacheHelper) {
        Map<Long, Integer> periodSeqMap = new LinkedHashMap<>(16);
        // Maps each budget-period member id to its index in the cache's sorted member list for
        // range ALL_EXCLUDE; sortTreeNode compares these indexes.
        List<Member> memberSort = modelCacheHelper.getMemberSort(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, SysDimensionEnum.BudgetPeriod.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        for (int i = 0; i < memberSort.size(); i++) {
            Member member = memberSort.get(i);
            periodSeqMap.put(member.getId(), i);
        }
        return periodSeqMap;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");

        // The model filter always applies; the focused node only narrows it further.
        QFilter filter = new QFilter("model.id", "=", modelId);
        e.getQFilters().add(filter);

        TreeNode cacheTree = getCacheTree();
        if (cacheTree == null) {
            return;
        }
        // The id stored by cacheNodeId is looked up in the rebuilt tree, with 10 passed as the
        // search depth.
        String focusNodeId = getPageCache().get("nodeIdCache");
        TreeNode treeNode = cacheTree.getTreeNode(focusNodeId, 10);
        Map<String, Object> dataMap = (Map<String, Object>) treeNode.getData();
        // The root node has no data, so a focused root keeps only the model filter.
        if (dataMap == null) {
            return;
        }
        String nodeType = (String) dataMap.get("nodeType");

        if ("bizmodel".equals(nodeType)) {
            // On a business-model node, the node id is the business model id itself.
            filter.and(new QFilter("bizmodel.id", "in", Long.valueOf(focusNodeId)));
        } else {
            // A period node id such as 1001#2002 filters business model 1001 and period 2002.
            String[] nodeIdArr = focusNodeId.split("#");
            Long bizModelId = IDUtils.toLong(nodeIdArr[0]);
            Long periodId = IDUtils.toLong(nodeIdArr[1]);

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodId);
            // Ticking cbchildren switches the period range from ONLY to ALL, so periods under the
            // focused one are listed too.
            Boolean includeChildren = (Boolean) this.getModel().getValue("cbchildren");
            List<Member> memberList = modelCacheHelper.getMember(
                    SysDimensionEnum.BudgetPeriod.getNumber(), 0L, member.getNumber(),
                    includeChildren ? RangeEnum.ALL.getIndex() : RangeEnum.ONLY.getIndex());
            Set<Long> periodIds = memberList.stream().map(BaseCache::getId).collect(Collectors.toSet());

            filter.and(new QFilter("bizmodel.id", "in", bizModelId));
            filter.and(new QFilter("budgetperiod.id", "in", periodIds));
        }

        e.getQFilters().add(filter);
    }

    /**
     * 刷新列表
     */
    public void refreshList() {
        // Reloads billlistap if it exists; the reload builds its query through setFilter.
        BillList _billList = this.getControl("billlistap");
        if (_billList != null) {
            _billList.refreshData();
        }
    }

    /**
     * Stores the focused node id for setFilter, which runs on a later request and cannot read the
     * click event.
     */
    private void cacheNodeId(String nodeId) {
        getPageCache().put("nodeIdCache", nodeId);
    }

}
