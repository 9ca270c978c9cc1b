/*
 * Drives a selection list of scheme assignments (eb_schemeassign) with a budget-period tree beside
 * it. The base filter arrives as a Base64-serialized QFilter form parameter, and
 * afterCreateNewData uses it to find the assignment years and build the tree from those periods
 * and all their ancestors. Clicking a node, toggling cbchildren or entering search text refreshes
 * the list. Every refresh goes through setFilter, which adds the period and search conditions to
 * the base filter. The OK button returns the primary key of the chosen row to the parent view and
 * closes the form.
 */
package kd.epm.eb.formplugin.reportscheme.v2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class RptAssignSchemePlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Holds the model cache, created on first use by getModelCacheHelper and reused for the rest
     * of this form's life.
     */
    private IModelCacheHelper cacheHelper;

    public void registerListener(final EventObject e) {
        super.registerListener(e);
        final TreeView periodTreeView = (TreeView) this.getControl("lefttree");
        periodTreeView.addTreeNodeClickListener((TreeNodeClickListener) this);
        this.addSearchListener((SearchEnterListener) this, "searchlist");
        this.addClickListeners("btnok");
        // setFilter is attached to the list so that each refresh rebuilds the filters from the
        // current tree node, checkbox and search text.
        final BillList billList = (BillList) (Object) this.getControl("billlistap");
        if (billList != null) {
            billList.addSetFilterListener(this::setFilter);
        }
    }

    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        // The caller must pass qfilter. Only the year of each matching assignment is read, because
        // the tree needs no other field.
        final QFilter qfilter = (QFilter) SerializationUtils.deSerializeFromBase64((String)this.getFormCustomParam("qfilter"));
        final DynamicObjectCollection query = QueryServiceHelper.query("eb_schemeassign", "year", qfilter.toArray());
        this.buildPeriodTree(query);
        final Label caption = (Label) this.getControl("caption");
        caption.setText(ResManager.loadKDString("\u4e0b\u8fbe\u65b9\u6848\u9009\u62e9", "RptAssignSchemePlugin_1", "epm-eb-formplugin", new Object[0]));
        // Include-children starts checked, so selecting a period first shows the assignments of
        // that period and of all periods below it.
        this.getModel().setValue("cbchildren", (Object) true);
        this.refreshBill();
    }

    public void treeNodeClick(final TreeNodeEvent evt) {
        final Object nodeId = evt.getNodeId();
        // The node id is kept in the page cache because setFilter runs later, during the refresh,
        // and reads the node from there.
        this.getPageCache().put("currentTreeNodeId", String.valueOf(nodeId));
        this.refreshBill();
    }

    public void propertyChanged(final PropertyChangedArgs e) {
        final String name = e.getProperty().getName();
        if ("cbchildren".equals(name)) {
            this.refreshBill();
        }
    }

    /**
     * Always starts from the base filter. A year condition is added only when a node other than
     * the dimension root is selected: all member ids under it when cbchildren is checked,
     * otherwise just that member's id.
     */
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        final String qfilter = (String)this.getFormCustomParam("qfilter");
        final QFilter baseFilter = (QFilter) SerializationUtils.deSerializeFromBase64(qfilter);
        final List<QFilter> qFilters = new ArrayList<QFilter>(10);
        qFilters.add(baseFilter);
        final String currentTreeNodeId = this.getPageCache().get("currentTreeNodeId");
        if (StringUtils.isNotEmpty(currentTreeNodeId)) {
            final Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.BudgetPeriod.getNumber(), IDUtils.toLong(currentTreeNodeId));
            if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(member.getNumber())) {
                final Boolean cbChildren = (Boolean)this.getModel().getValue("cbchildren");
                if (BooleanUtils.isTrue(cbChildren)) {
                    final List<Member> allMembers = member.getAllMembers();
                    // The ids come from getAllMembers of the selected period and are collected
                    // into a set for the in condition.
                    final QFilter qFilter = new QFilter("year", "in", allMembers.stream().map(BaseCache::getId).collect(Collectors.toSet()));
                    qFilters.add(qFilter);
                }
                else {
                    qFilters.add(new QFilter("year", "=", member.getId()));
                }
            }
        }
        final Search control = (Search) (Object) this.getControl("searchlist");
        final String searchKey = control.getSearchKey();
        // Search text matches, by ftlike, any one of year name, version name, assignment name or
        // scheme name. These four are ORed into a single filter that is added alongside the
        // others.
        if (StringUtils.isNotEmpty(searchKey)) {
            final QFilter qFilter2 = new QFilter("year.name", "ftlike", searchKey).or(new QFilter("version.name", "ftlike", searchKey)).or(new QFilter("name", "ftlike", searchKey)).or(new QFilter("scheme.name", "ftlike", searchKey));
            qFilters.add(qFilter2);
        }
        e.getQFilters().addAll(qFilters);
    }

    /**
     * A model id in the page cache takes precedence over the model form parameter.
     */
    public Long getModelId() {
        final String model = this.getPageCache().get("model");
        if (StringUtils.isNotEmpty(model)) {
            return IDUtils.toLong(model);
        }
        return (Long)this.getFormCustomParam("model");
    }

    public void search(final SearchEnterEvent evt) {
        this.refreshBill();
    }

    public void click(final EventObject evt) {
        final Object source = evt.getSource();
        final String key = ((Control)source).getKey();
        if ("btnok".equals(key)) {
            final BillList billistap = (BillList) (Object) this.getControl("billlistap");
            final ListSelectedRowCollection selectedRows = billistap.getSelectedRows();
            // With nothing selected, the user gets a tip and the form stays open.
            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u636e\u3002", "RptAssignSchemePlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Only the first selected row is returned, even when several rows are selected.
            final ListSelectedRow listSelectedRow = selectedRows.get(0);
            final Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            this.getView().returnDataToParent(primaryKeyValue);
            this.getView().close();
        }
    }

    /**
     * Orders the list newest assignment first; refresh makes the list call setFilter again.
     */
    private void refreshBill() {
        final BillList billList = (BillList) (Object) this.getView().getControl("billlistap");
        billList.setOrderBy("assigntime desc");
        billList.refresh();
    }

    private IModelCacheHelper getModelCacheHelper() {
        if (this.cacheHelper != null) {
            return this.cacheHelper;
        }
        this.cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        return this.cacheHelper;
    }

    private void buildPeriodTree(final DynamicObjectCollection dynamicObjects) {
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return;
        }
        final IModelCacheHelper cacheHelper = this.getModelCacheHelper();
        final Set<Member> members = new HashSet<Member>(16);
        for (final DynamicObject dynamicObject : dynamicObjects) {
            // Each assignment's year is added together with its ancestors. The ancestors come from
            // splitting the long number on the exclamation mark and skipping the segment equal to
            // the period dimension number. With dimension number P, the long number P!Y!Q looks up
            // Y and Q, the last of which is the member itself.
            final Member member = cacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), Long.valueOf(dynamicObject.getLong("year")));
            members.add(member);
            final String longNumber = member.getLongNumber();
            // 补充各级上级期间节点
            final String[] split = longNumber.split("!");
            for (final String num : split) {
                if (!SysDimensionEnum.BudgetPeriod.getNumber().equals(num)) {
                    final Member parent = cacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), num);
                    members.add(parent);
                }
            }
        }
        // Same level: level 2 sorts by descending seq, other levels by ascending seq. Different
        // levels sort by ascending level.
        final List<Member> collect = members.stream().sorted((o1, o2) -> {
            final int level1 = o1.getLevel();
            final int level2 = o2.getLevel();
            if (level1 == level2) {
                final int seq1 = o1.getSeq();
                final int seq2 = o2.getSeq();
                // For two level 2 members with seq 3 and 5, the result is 5 - 3 = 2, so seq 5
                // comes first; at any other level, seq 3 comes first.
                return (o1.getLevel() == 2) ? (seq2 - seq1) : (seq1 - seq2);
            }
            // Sorting on ascending level puts every parent ahead of its children, and
            // doBuildPeriodTree relies on this. A level 3 period comes after its level 2 parent,
            // so the parent's node is already in the tree when the child searches for it.
            return level1 - level2;
        }).collect(Collectors.toList());
        this.doBuildPeriodTree(collect);
    }

    /**
     * Clears the tree and rebuilds it under a root made from the period dimension's own member.
     * Members become nodes in the sorted order kept by the LinkedHashMap. Each node is then
     * attached to the root or to the node whose id equals its parent id.
     */
    private void doBuildPeriodTree(final List<Member> members) {
        if (CollectionUtils.isEmpty(members)) {
            return;
        }
        final TreeView treeView = (TreeView) this.getControl("lefttree");
        treeView.deleteAllNodes();
        final TreeNode root = new TreeNode();
        final IModelCacheHelper cacheHelper = this.getModelCacheHelper();
        final Member rootMember = cacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber());
        root.setId(String.valueOf(rootMember.getId()));
        root.setText(rootMember.getName());
        root.setLongNumber(rootMember.getNumber());
        treeView.addNode(root);
        final Map<String, TreeNode> treeNodeMap = new LinkedHashMap<String, TreeNode>(members.size());
        for (final Member member : members) {
            treeNodeMap.put(String.valueOf(member.getId()), new TreeNode(String.valueOf(member.getParentId()), String.valueOf(member.getId()), member.getName()));
        }
        for (final Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
            final TreeNode value = entry.getValue();
            if (root.getId().equals(value.getParentid())) {
                root.addChild(value);
            }
            else {
                final TreeNode treeNode = this.findParentTreeNode(root, value.getParentid());
                // A node whose parent has not been placed in the tree is left out without error.
                if (treeNode == null) {
                    continue;
                }
                treeNode.addChild(value);
            }
        }
        // The root is expanded and focused, then the control is updated so the view shows the
        // rebuilt nodes.
        treeView.expand(root.getId());
        treeView.focusNode(root);
        this.getView().updateView("lefttree");
    }

    /**
     * Depth-first search for the node with the given id. It checks the node itself, then all its
     * direct children in one pass, then recurses into each child in order, and returns null when
     * nothing matches.
     */
    private TreeNode findParentTreeNode(final TreeNode node, final String parentId) {
        if (StringUtils.equals(node.getId(), parentId)) {
            return node;
        }
        final List<TreeNode> children = node.getChildren();
        if (children != null) {
            final Optional<TreeNode> first = children.stream().filter(treeNode -> StringUtils.equals(treeNode.getId(), parentId)).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
            for (final TreeNode child : children) {
                final TreeNode parentNode = this.findParentTreeNode(child, parentId);
                if (parentNode != null) {
                    return parentNode;
                }
            }
        }
        return null;
    }
}
