/*
 * Builds the left-hand entity member tree for a control-rule allocation form, keeps only the
 * members the caller marked as selected plus their ancestors, and serves expand, collapse, refresh
 * and search actions on it. The tree is built once, when new data is created, from the form's
 * custom parameters. The rows come from view members when a view is given or can be found, and
 * from the entity member table otherwise. The pruned tree is stored as JSON in the page cache.
 * Expand-all and collapse-all rebuild the displayed tree from that cached copy, and the search
 * buttons read their state from the page cache through CommonServiceHelper.
 */
package kd.epm.eb.formplugin.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin that owns the left tree control and keeps its full node structure in the page cache
 * between requests.
 */
public class RuleControlAllotInfoPlugin extends AbstractFormPlugin {

    /**
     * Key of the tree control on the form, used to add, remove and search its nodes.
     */
    private static final String treeKey = "treeleft";

    /**
     * Key passed to CommonServiceHelper for its search state.
     */
    private static final String treeNodeKey = "treeNodeleft";
    /**
     * 保存 右侧树的所有已选节点
     */
    private List<String> rightTreeCheckedNodeIds = new ArrayList<>(16);

    @Override
    public void registerListener(final EventObject e) {
        // Wires the expand, collapse, refresh and previous/next buttons to click(), and the search
        // box's Enter key to searchTreeNodes.
        super.registerListener(e);
        this.addClickListeners("allexpand", "allshrink", "buttonreflesh","searchbefore","searchnext");
        final Search sl = (Search)this.getControl("searchapleft");
        sl.addEnterListener(new SearchEnterListener() {
            public void search(final SearchEnterEvent event) {
                RuleControlAllotInfoPlugin.this.searchTreeNodes(event.getText());
            }
        });

    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        // The tree is built only when new data is created, so the form parameters read by
        // initLeftTree must already be present at that point.
        super.afterCreateNewData(e);

        initLeftTree();
    }


    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String actionKey = ((Control)evt.getSource()).getKey();
        if (actionKey.equals("allexpand")) {
            spreadAll();
        } else if (actionKey.equals("allshrink")) {
            collapseAll();
        }else if(actionKey.equals("buttonreflesh"))
        {
            // Calls the search helper with empty text before rebuilding, so the new tree does not
            // inherit the previous query's search state.
            CommonServiceHelper.searchTreeNode(this.getPageCache(), (TreeView)this.getControl("treeNodeleft"), RuleControlAllotInfoPlugin.treeNodeKey, "");
            initLeftTree();
        }
        else if(actionKey.equals("searchbefore"))
        {
            searchBefore();
        }
        else if(actionKey.equals("searchnext"))
        {
            searchNext();
        }
    }

    /**
     * Builds, prunes, caches and shows the tree. The tree is cached before the open flags are set,
     * so the cached copy holds every node in its default open state. Only the root is always kept:
     * the result of dealTree is ignored for it.
     */
    private void initLeftTree() {
        final TreeNode root = getLeftRoot();
        dealTree(root);
        cacheLeftRoot(root);
        if(root.getChildren()!=null)
        {
            root.setIsOpened(Boolean.TRUE);
            spreadChild(root);
        }
        final TreeView treeLeft = (TreeView)this.getView().getControl(RuleControlAllotInfoPlugin.treeKey);
        treeLeft.deleteAllNodes();
        treeLeft.addNode(root);
    }

    private void searchTreeNodes(final String SearchInfo) {
        final IPageCache pageCache = this.getPageCache();
        final TreeView leftTreeView = (TreeView)this.getControl(RuleControlAllotInfoPlugin.treeKey);
        final int result = CommonServiceHelper.searchTreeNode(pageCache, leftTreeView, RuleControlAllotInfoPlugin.treeNodeKey, SearchInfo);
        // Result 1 from the helper shows a prompt to type text and press Enter, and result 2 shows
        // a "no matching data" tip. Any other value shows nothing.
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。",
                    "RuleControlAllotInfoPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else if (result == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("没有响应数据", "RuleControlAllotInfoPlugin_1",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Reads a custom parameter passed by the opener of this form, or null if it is absent.
     */
    private Object getInfoFromFormParam(final String key) {
        final FormShowParameter formParam = this.getView().getFormShowParameter();
        return formParam.getCustomParam(key);
    }

    /**
     * Returns an empty, id-less node if the plain member query finds no rows. The model id and
     * view id parameters are converted with IDUtils.toLong, so they must hold numeric values.
     */
    private TreeNode getLeftRoot() {
        TreeNode memberTreeNode = new TreeNode();
        final String modelID = String.valueOf(this.getInfoFromFormParam("modelId"));
        final IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(modelID));
        final QFilter qFilter = new QFilter("model", "=", IDUtils.toLong(modelID));
        String memberKey = "epm_entitymembertree";

        Object viewId = this.getInfoFromFormParam("viewId");
        DynamicObjectCollection org = null;
        String rootID = null;

        // A missing view id or the string "0" both mean no view was given. A default Entity view
        // is then looked up from the business model, if one was passed.
        if (viewId == null || "0".equals(viewId)) {
            //根据业务模型、维度，获取默认视图
            Object businessModel = this.getInfoFromFormParam("businessModel");
            if(businessModel != null){
                viewId = cacheHelper.getViewByBusModelAndDimNumber(IDUtils.toLong(businessModel),SysDimensionEnum.Entity.getNumber());
            }
        }
        if (viewId != null) {
            qFilter.and("view", "=", IDUtils.toLong(viewId));
            memberKey = "eb_viewmember";
            // Rows are sorted by parent, and the first row is later dropped as the root row.
            org = QueryServiceHelper.query(memberKey, "id,number,name,parent,memberid", new QFilter[] { qFilter }, "parent");
            final Member rootMember = (Member)cacheHelper.getRootMember(SysDimensionEnum.Entity.getNumber(), IDUtils.toLong(viewId));
            // In the view case the root node's id is String.valueOf of the cached member object,
            // while children link to the view member's vid stored in rootID.
            memberTreeNode = new TreeNode((String)null, String.valueOf(rootMember),
                    rootMember.getNumber() + " " + rootMember.getName());
            rootID = String.valueOf(((ViewMember)rootMember).getVid());
        } else {
            // Without a view, exchange-rate members are left out of the entity members, and the
            // first row sorted by parent serves as the root.
            qFilter.and("isexchangerate", "!=", "1");
            org = QueryServiceHelper.query(memberKey, "id,number,name,parent", new QFilter[] { qFilter }, "parent");
            if (org.isEmpty()) {
                return memberTreeNode;
            }
            rootID = org.get(0).getString("id");
            memberTreeNode.setId(rootID);
            memberTreeNode
                    .setText(((DynamicObject)org.get(0)).getString("number") + " " + ((DynamicObject)org.get(0)).getString("name"));
        }
        // Drops the root row so that it is not added again as its own child.
        if (org.isEmpty()) {
            return memberTreeNode;
        }
        org.remove(0);
        // Members in this set are skipped in getMemberList, and their children are moved up to the
        // root.
        final Set<Long> noPermMembIds = DimMembPermHelper.getPermMemberIds(SysDimensionEnum.Entity.getNumber(), Long.parseLong(modelID), Long.valueOf(0L),null, DimMembPermType.READ, false);
        final List<Map<String, String>> memberList = getMemberList(org, noPermMembIds,rootID);
        // Groups the rows by parent id, so each node's children can be found with a single map
        // lookup during the recursion.
        final Map<String, List<Map<String, String>>> parentMap = memberList.stream().collect(Collectors.groupingBy(k -> k.get("parentid"), Collectors.toList()));

        List<String> orgIds = checkOrgIds();
        setEntryNode(memberTreeNode, parentMap, rootID,orgIds);
        return memberTreeNode;
    }

    /**
     * Turns query rows into maps with the keys id, number, name, parentid and, for view members,
     * memberId. A null set is replaced by an empty one, so no row is skipped.
     */
    private List<Map<String, String>> getMemberList(final DynamicObjectCollection dcs, Set<Long> noPermMembId,String rootId) {
        final List<Map<String, String>> memberList = new ArrayList<Map<String, String>>(16);
        if(noPermMembId == null){
            noPermMembId = new HashSet<>(16);
        }
        if (dcs != null && dcs.size() > 0) {
            String id = null;
            String pid = null;
            for (final DynamicObject task : dcs) {

                id = task.getString("id");
                // Member ids must be numeric strings, because each one is parsed as a Long before
                // the skip check.
                if (noPermMembId.contains(Long.valueOf(id))) {
                    continue;
                }

                final Map<String, String> memberMap = new HashMap<String, String>();
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", task.getString("number"));
                // The display name is the number and the name, separated by two line breaks.
                memberMap.put("name", task.getString("number") + "\n\n" + task.getString("name"));
                if (task.containsProperty("memberid")) {
                    memberMap.put("memberId", task.getString("memberid"));
                }
                // For example, member 12 with parent 7 becomes a direct child of root 1 when 7 is
                // in the excluded set. Members under an excluded member are moved up rather than
                // lost.
                pid = task.getString("parent");
                //parent数据权限出发，修改以后的成员父节点不存在
                if (noPermMembId.contains(Long.valueOf(pid))) {
                    pid = rootId;
                }
                memberMap.put("parentid", pid);
                memberList.add(memberMap);
            }
        }
        return memberList;
    }

    /**
     * Depth-first: for each child of headId it builds a node, fills in that node's subtree first,
     * and then appends it to root. Children keep their order from the parent-sorted query, and a
     * headId with no group leaves root unchanged.
     */
    private TreeNode setEntryNode(final TreeNode root, final Map<String, List<Map<String, String>>> parentMap, final String headId, List<String> orgIds) {
        if (parentMap.get(headId) == null) {
            return root;
        }
        Iterator<Map<String, String>> iter = parentMap.get(headId).iterator();

        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            if(map.get("parentid").equals(headId)){
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                String entryHeadId = map.get("id");
                // Marks the data map carried by the node, which checkNodeOfLeftIsChecked later
                // reads for memberId.
                map.put("isNew", "1");
                entry.setData(map);
                // 递归
                setEntryNode(entry, parentMap, entryHeadId, orgIds);
                // The children list is created lazily, so leaf nodes keep null children, which the
                // expand and collapse code relies on.
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<TreeNode>();
                    root.setChildren(children);
                }
                children.add(entry);
            }
        }
        return root;
    }


    /**
     * 如果没有选中节点并且没有子节点。那么这个节点需要删除
     * @param node 当前节点
     */
    private boolean dealTree(TreeNode node) {
        // Returns true when the node should stay: a leaf only if it is checked, and a parent if
        // any child survives or, with no child left, if it is checked itself. For example, a
        // checked leaf under an unchecked parent keeps both nodes.
        boolean haveCheck = true;
        List<TreeNode> childs = node.getChildren();
        boolean isCheck = checkNodeOfLeftIsChecked(node);
        if (childs == null) {
            haveCheck = isCheck;
        } else {
            ListIterator<TreeNode> iterator = childs.listIterator();
            while (iterator.hasNext()) {
                TreeNode childNode = iterator.next();
                if (!dealTree(childNode)) {
                    // Removing through the ListIterator prunes the node's own children list in
                    // place.
                    iterator.remove();
                }
            }

            // 说明节点没有子节点
            if (childs.size() == 0) {
                // An emptied list is reset to null, so the expand and collapse code treats the
                // node as a leaf.
                node.setChildren(null);
                haveCheck = isCheck;
            }
        }
        return haveCheck;
    }

    /**
     * 保存 右侧树的所有已选节点
     * @return 勾选的id集合
     */
    private List<String> getRightCheckNodeIds() {
        // Loads the selected ids from the form parameters on first use, and again whenever the
        // list is still empty.
        if (rightTreeCheckedNodeIds.isEmpty()) {
            rightTreeCheckedNodeIds = checkOrgIds();
        }
        return rightTreeCheckedNodeIds;
    }

    /**
     * 判断节点是否被勾选
     *
     * @param node 当前节点
     * @return T：选择、F：未选择
     */
    private boolean checkNodeOfLeftIsChecked(TreeNode node) {
        if (node.getData() != null) {
            final Map<String, String> data = (HashMap)node.getData();
            // View-member nodes match on their memberId. Other nodes match on their own node id.
            if (getRightCheckNodeIds().contains(data.get("memberId"))) {
                return true;
            }
        }
        return getRightCheckNodeIds().contains(node.getId());
    }

    /**
     * Works on a fresh copy read from the cache. Only nodes with children are closed, and the root
     * keeps the open state it was cached with.
     */
    private void collapseAll() {
        final TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        final TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        if(leftRoot.getChildren()!=null)
        {
            collapseChild(leftRoot);
        }
        // Replaces the whole displayed tree, because the changed open flags take effect only when
        // the nodes are added again.
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);

    }

    /**
     * The expanded state is shown but not written back to the cache, so a later collapse or expand
     * starts again from the cached copy.
     */
    private void spreadAll() {
        final TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        final TreeView treeleft = (TreeView)this.getView().getControl("treeleft");
        if(leftRoot.getChildren()!=null)
        {
            leftRoot.setIsOpened(Boolean.TRUE);
            spreadChild(leftRoot);
        }
        treeleft.deleteAllNodes();
        treeleft.addNode(leftRoot);
    }

    /**
     * Recursively opens every descendant that has children. The caller must ensure the node itself
     * has children, because a null list would fail here.
     */
    private void spreadChild(TreeNode leftRoot) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if(t.getChildren()!=null)
                {
                    t.setIsOpened(Boolean.TRUE);
                    spreadChild(t);
                }
            }
        });
    }

    /**
     * Returns null when nothing is cached, meaning the tree has not been built on this page.
     */
    private TreeNode getCacheLeftRoot() {
        if (StringUtils.isNotEmpty(this.getPageCache().get("treeNodeleft"))) {
            final TreeNode leftRoot = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("treeNodeleft"), TreeNode.class);
            return leftRoot;
        }
        return null;
    }

    /**
     * Stores the tree as JSON, so the page cache holds a copy and later changes to the returned
     * nodes are not saved unless this is called again.
     */
    private void cacheLeftRoot(final TreeNode rootleft) {
        this.getPageCache().put("treeNodeleft", SerializationUtils.toJsonString(rootleft));
    }

    /**
     * Mirror of spreadChild that closes every descendant with children. It also needs a non-null
     * children list on the node passed in.
     */
    private void collapseChild(TreeNode leftRoot) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if(t.getChildren()!=null)
                {
                    t.setIsOpened(Boolean.FALSE);
                    collapseChild(t);
                }
            }
        });
    }


    private void searchNext() {
        final TreeView leftTreeView = (TreeView)this.getControl(RuleControlAllotInfoPlugin.treeKey);
        // The false flag asks the helper for the next match. Result 1 means no search has been
        // entered yet, and result 2 means the last match is already selected.
        final int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, RuleControlAllotInfoPlugin.treeNodeKey, false);
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。",
                    "RuleControlAllotInfoPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else if (result == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("已是最后一行数据。",
                    "RuleControlAllotInfoPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void searchBefore() {
        final TreeView leftTreeView = (TreeView)this.getControl(RuleControlAllotInfoPlugin.treeKey);
        // The true flag moves to the previous match. Result 2 here means the first match is
        // already selected.
        final int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, RuleControlAllotInfoPlugin.treeNodeKey, true);
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。", "RuleControlAllotInfoPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else if (result == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("已是第一行数据。", "RuleControlAllotInfoPlugin_5", "epm-eb-formplugin", new Object[0]));
        }

    }

    /**
     * Collects the ids of the selected organisations. When "checkedOrg" is absent, it returns the
     * "orgIds" parameter as given, which may be null.
     */
    private List<String> checkOrgIds()
    {
        List<Map<String, String>> orgRangeIds = (List<Map<String,  String>>)getInfoFromFormParam("checkedOrg");
        if(orgRangeIds==null)
        {
            return (List<String>)getInfoFromFormParam("orgIds");
        }
        // Entries of type "org" give member ids directly through their orgId value.
        List<String> orgIds = orgRangeIds.stream().filter(k->"org".equals(k.get("type"))).map(k->String.valueOf(k.get("orgId")))
                .collect(Collectors.toList());
        // Entries of type "property" hold property value ids in orgId. These are turned into
        // member ids by the query below.
        List<Long> propertyIds = orgRangeIds.stream().filter(k->"property".equals(k.get("type"))).map(k->IDUtils.toLong(k.get("orgId")))
                .collect(Collectors.toList());
        if(!propertyIds.isEmpty())
        {
            // Builds one IN list with a bind parameter for each property value id and adds each
            // matching fid to the selected ids.
            StringBuilder sql = new StringBuilder("select fid from t_eb_memberpropertyvalue where fpropertyvalueid in ");
            List<Object> sqlParams = new ArrayList(propertyIds);
            sql.append("(").append(SqlBatchUtils.getBatchParamsSql(propertyIds.size())).append(")");
            DataSet rst  = DB.queryDataSet("tranOrgIds", BgBaseConstant.epm, sql.toString(), sqlParams.toArray());
            try {
                if (rst != null) {
                    Row row = null;
                    while(rst.hasNext())
                    {
                        row = rst.next();
                        orgIds.add(row.getString("fid"));
                    }
                }
            }finally {
                // The DataSet is closed in finally, so its resources are released even if reading
                // a row fails.
                if(rst!=null)
                {
                    rst.close();
                }
            }

        }
        return orgIds;
    }

}
