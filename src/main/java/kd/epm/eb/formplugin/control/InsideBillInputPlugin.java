/*
 * Builds a tree of clouds and their applications beside a list of bill form metadata, and filters
 * that list by the selected node and by the search box. When the tree is built, addCloudAppNode
 * queries bos_formmeta with the same filter that setFilter adds to every list query, so an
 * application gets a node only if it owns a matching form. Cloud nodes left without applications
 * are then pruned. Each node's data holds a type number, and nodeClickFilter maps it to a filter
 * on id or bizappid. Pressing Enter in the search box refreshes the bill list control.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgBillTreeTypeEnum;
import kd.epm.eb.common.utils.AppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.LanguageUtils;

public class InsideBillInputPlugin extends StandardTreeListPlugin implements SearchEnterListener {

    @Override
    public void initialize() {
        super.initialize();
        Search search = this.getControl("search");
        if (search != null) {
            // The handler ignores the event's text; getFormTypeQfilter reads the current key
            // straight from the search control.
            search.addEnterListener(this::searchBill);
        }
        // Opened without a parent view, the form hides its bill list area.
        if(getView().getParentView() == null)
            getView().setVisible(false,"billlistap");
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        // The cloud and application nodes are added under the root that the base class has already
        // built.
        addCloudAppNode(getTreeModel().getRoot());
    }

    /**
     * Nothing is added, and root keeps its data, when getAllCloud returns no clouds.
     */
    public void addCloudAppNode(TreeNode root){
        TreeNode childNode = null;
        Map<Object, DynamicObject> cloudObjects = AppUtil.getAllCloud();
        Map<Object, DynamicObject> appObjects = AppUtil.getAllAppId();
        QFBuilder qb = new QFBuilder();
        qb.add(this.getFormTypeQfilter());
        // The search text is part of this filter, so applications whose forms don't match the text
        // at build time are left out of the tree.
        DynamicObjectCollection entitys = QueryServiceHelper.query("bos_formmeta", "number,type,bizappid", qb.toArrays());
        Set<String> appIds = new HashSet<>(entitys.size());
        for (DynamicObject entity : entitys) {
            String bizAppId = entity.getString("bizappid");
            appIds.add(bizAppId);
        }

        // Clouds are keyed by id so that each application can find its parent with one lookup.
        Map<String ,TreeNode> cloudNodes = new HashMap<>(cloudObjects.size());
        if(!cloudObjects.isEmpty()){
            String rootId = root.getId();
            for(DynamicObject cloud:cloudObjects.values()){
                String id = cloud.getString("id");
                String name = LanguageUtils.getLocaleValue(cloud.get("name"));
                childNode = new TreeNode();
                childNode.setText(name);
                childNode.setId(id);
                childNode.setParentid(rootId);
                // The node data carries the node type, which nodeClickFilter reads back to pick
                // its filter.
                childNode.setData(BgBillTreeTypeEnum.CLOUD.getNumber());
                cloudNodes.put(id,childNode);
            }

            if(!appObjects.isEmpty()){
                for(DynamicObject app:appObjects.values()){
                    String id = app.getString("id");
                    String name = LanguageUtils.getLocaleValue(app.get("name"));
                    DynamicObject cloud = app.getDynamicObject("bizcloud");
                    if(cloud == null){
                        // 没有所属云则不显示该应用
                        continue;
                    }
                    String parentId = cloud.getString("id");
                    TreeNode parentNode = cloudNodes.get(parentId);
                    // An application is attached only when its cloud is in the map and at least
                    // one matching form names it as bizappid. For example, an application whose
                    // bizcloud id is not among getAllCloud's keys is dropped.
                    if(parentNode!=null&&appIds.contains(id)){
                        childNode = new TreeNode();
                        childNode.setText(name);
                        childNode.setId(id);
                        childNode.setParentid(parentId);
                        childNode.setData(BgBillTreeTypeEnum.APPLICATION.getNumber());
                        parentNode.addChild(childNode);
                    }
                }
            }
            // Clouds are added in HashMap iteration order, which is not sorted.
            root.addChildren(new ArrayList<>(cloudNodes.values()));
            // Pruning runs after the applications are attached, so a cloud that received no
            // application disappears.
            removeNullCloudNode(root);
            // Tagging the root as ALL makes a click on it produce the id filter in
            // nodeClickFilter.
            root.setData(BgBillTreeTypeEnum.ALL.getNumber());
        }
    }

    public void removeNullCloudNode(TreeNode root){
        List<TreeNode> childs = root.getChildren();
        if(childs != null){
            Iterator<TreeNode> iterator = childs.iterator();
            TreeNode treeNode = null;
            while (iterator.hasNext()){
                treeNode = iterator.next();
                // Only the direct children of the given node, the cloud level here, are checked;
                // deeper levels are not visited.
                if(treeNode.getChildren()==null||treeNode.getChildren().isEmpty()){
                    // 将没有子节点的所有云节点删除
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns null, meaning no extra filter, when no node is selected or the node's data matches
     * none of the three types.
     */
    protected QFilter nodeClickFilter() {
        QFilter qf = null;
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        // 1. 根据当前节点去获取 树节点数据 与filter对应字段一致
        String currentId = String.valueOf(treeModel.getCurrentNodeId());
        // 未选中节点时不加过滤
        if(!currentId.equals("null")) {
            TreeNode root = treeModel.getRoot();
            TreeNode currentNode  =  root.getTreeNode(currentId,3);
            String nodeType = String.valueOf(currentNode.getData());
            if(nodeType.equals(BgBillTreeTypeEnum.ALL.getNumber())){
                // On the root, the filter only excludes the id value 1, so the list is not limited
                // to any application.
                qf = new QFilter("id","!=","1");
            }else if(nodeType.equals(BgBillTreeTypeEnum.CLOUD.getNumber())){
                List<TreeNode> childs = currentNode.getChildren();
                List<String> appIds = new ArrayList<>(16);
                if(childs!=null){
                    for (TreeNode child:childs){
                        String appId = child.getId();
                        appIds.add(appId);
                    }
                }
                // A cloud selects forms of all its child applications; with no children the
                // in-list is empty.
                qf = new QFilter("bizappid","in",appIds);
            }else if(nodeType.equals(BgBillTreeTypeEnum.APPLICATION.getNumber())){
                // Application node ids are the bizappid values themselves, so the node id is used
                // directly.
                qf = new QFilter("bizappid","=",currentId);
            }

        }
        return qf;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Added after super so that the base filters are kept and every list query is limited to
        // BillFormModel forms and the search text.
        e.getQFilters().add(this.getFormTypeQfilter());
    }

    public QFilter getFormTypeQfilter() {
        QFilter filter = new QFilter("modeltype", "=", "BillFormModel");
        Search search = this.getControl("search");
        if (search != null) {
            String _searchText = search.getSearchKey();
            if (StringUtils.isNotEmpty(_searchText)) {
                // The trimmed text is matched as a substring of number or name, with the OR
                // grouped inside the AND; for example " PO " becomes %PO%.
                filter.and(new QFilter("number", "like", "%" + _searchText.trim() + "%")
                        .or("name", "like", "%" + _searchText.trim() + "%"));
            }
        }
        return filter;
    }

    public void searchBill(SearchEnterEvent evt){
        BillList list = this.getControl("billlistap");
        // The null check covers layouts without the bill list control.
        if(list!=null)
            list.refreshData();
    }
}
