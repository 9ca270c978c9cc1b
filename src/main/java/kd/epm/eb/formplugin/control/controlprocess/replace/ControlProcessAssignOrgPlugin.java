/*
 * Lets a user pick organizations from an org-structure tree on the left and collect them in a flat
 * tree on the right. The choice is then either stored for a control process or handed back to a
 * control-version parent page. Both trees live in the page cache as JSON under "lefttree" and
 * "righttree". Each handler reads the cached root, changes it, redraws the TreeView by deleting
 * and re-adding the root, and caches it again, so view and cache have to be rewritten together.
 * Building runs in afterCreateNewData. Confirm either replaces the saved rows with the ids
 * collected by cacheRightRoot or returns unsaved rows to the parent.
 */
package kd.epm.eb.formplugin.control.controlprocess.replace;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.utils.TreeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 管控流程分配组织
 */
public class ControlProcessAssignOrgPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    /**
     * Control keys of the two TreeView widgets; several handlers use the literals "treeleft" and
     * "treeright" directly, so a rename has to cover both forms.
     */
    private static final String left_tree_key = "treeleft";
    private static final String right_tree_key = "treeright";

    /**
     * Page-cache key of the serialized left root, given to TreeSearchUtil through TreeSearchParam;
     * cacheLeftRoot and getCacheLeftRoot use the literal "lefttree", so the two must stay equal.
     */
    public static final String leftTree = "lefttree";

    /**
     * Page-cache key of the serialized right root; cacheRightRoot and getCacheRightRoot use the
     * literal "righttree", which has to match it.
     */
    public static final String rightTree = "righttree";

    /**
     * Depth limit passed to TreeNode.getTreeNode when a node is looked up by id in a cached tree;
     * singleMoveRight passes the literal 20 instead.
     */
    protected static final int MAXLEVEL = 20;

    /**
     * Keys given to TreeSearchUtil.TreeSearchParam together with LOldNodeCache for the left tree;
     * the right tree gets the R-prefixed keys, so searches on the two trees use different keys in
     * one page cache.
     */
    protected static final String LList = "llist";
    protected static final String LFocus = "lfocus";

    protected static final String LOldNodeCache = "loldnode";

    protected static final String RList = "rlist";
    protected static final String RFocus = "rfocus";

    protected static final String ROldNodeCache = "roldnode";

    /**
     * Ids consulted by checkNodeOfLeftIsChecked; getRightCheckNodeIds creates it as an empty list
     * on first access.
     */
    private List<String> rightTreeCheckedNodeIds;

    //已分配组织编码的缓存键
    private String assignNumbers = "assignNumbers";
    /**
     * Cache key for the org numbers held by any control process, while assignNumbers holds only
     * those of the current setting or control version; createNode compares a node's number against
     * both sets.
     */
    private String assignAllNumbers = "assignAllNumbers";


    /**
     * Grey nodes are added here by createNode while getOrgChildrenTreeDataEB builds the map, and
     * initLeftTree checks them on the left tree once the root is shown; the list is only ever
     * appended to.
     */
    private List<TreeNode> checkNodes = new ArrayList<TreeNode>(16);


    /**
     * Only left-tree checks and right-tree clicks are registered, so treeNodeCheck handles the
     * left tree and treeNodeClick the right one.
     */
    @Override
    public void initialize(){
        super.initialize();

        TreeView treeleft = (TreeView) this.getView().getControl(ControlProcessAssignOrgPlugin.left_tree_key);
        TreeView treeright = (TreeView) this.getView().getControl(ControlProcessAssignOrgPlugin.right_tree_key);
        treeleft.addTreeNodeCheckListener(this);
        treeright.addTreeNodeClickListener(this);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // 锁定来源字段
        this.getView().setEnable(false, new String[]{"source"});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btngo", "btnallgo", "btnback", "btnallback");
        this.addClickListeners("allchoose", "allclear", "allexpand", "allshrink");
        this.addClickListeners("baritemconfirm", "baritemcancel");
        // searchbefore1 and searchnext1 step through matches on the left tree, searchbefore and
        // searchnext on the right tree; the handling is in click.
        this.addClickListeners("searchbefore", "searchnext", "searchbefore1", "searchnext1");
        //获取缓存
        IPageCache pageCache = this.getPageCache();
        // View and page cache are held in locals so the anonymous listeners below can use them
        // when a search fires later.
        IFormView view = this.getView();
        Search sl = this.getControl("searchapleft");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The static TreeSearchUtil.CONTROL_SET_ORG_FLAG is switched on only around
                // left-tree searches and off right after, the same as the left prev/next buttons
                // in click; right-tree searches run with it off. The search text is lower-cased
                // and trimmed first.
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
                //搜索功能方法，需要左右两边树、查询结果、查询位置，去除数据参数
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache,
                        new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache));
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
            }
        });
        Search sr = this.getControl("searchapright");
        sr.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                //搜索功能方法，需要左右两边树、查询结果、查询位置，去除数据参数
                TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(), view, pageCache,
                        new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache));
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Source is set to the org-unit view type name; createNewData has already made the field
        // read-only.
        this.getModel().setValue("source", OrgViewTypeEnum.IS_ORGUNIT.getName());
        // 构建右侧树
        initRightTree();
        // 构建左侧树
        initLeftTree();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "allchoose":
                // Checks the left root and every descendant that is not red, meaning not held by
                // another process; a red node is left out of the list but its children are still
                // walked. Example: root R with red child A whose child B has no colour yields [R,
                // B].
                TreeNode leftRoot = getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
                treeleft.checkNodes(getChildren(leftRoot, new ArrayList<>(16)));
                // The tip appears on every allchoose, whether or not a red node was actually
                // skipped.
                this.getView().showTipNotification(ResManager.loadKDString("已跳过已分配的组织。","ControlProcessAssignOrgPlugin_0","epm-eb-formplugin"));
                break;
            case "allclear":
                leftRoot = getCacheLeftRoot();
                if (leftRoot == null) {
                    return;
                }
                treeleft = (TreeView) this.getView().getControl("treeleft");
                // Unchecks the same id set allchoose checks, so red nodes keep their state.
                treeleft.uncheckNodes(getChildrenString(leftRoot, new ArrayList<>(16)));
                break;
            case "allexpand":
                spreadAll();
                break;
            case "allshrink":
                collapseAll();
                break;
            case "btngo":
                this.singleMoveRight();
                break;
            case "btnallgo":
                this.allMoveRight();
                break;
            case "btnback":
                this.singleMoveLeft();
                break;
            case "btnallback":
                this.allMoveLeft();
                break;
            // Confirm branches on the parent page: version pages get rows handed back to the
            // parent, all other pages write eb_bgcontrolprocessorg directly.
            case "baritemconfirm":
                //推送版本 确定按钮
                if(isControlVersionPage()){
                    baritemconfirmByVersion();
                }else{
                    baritemconfirm();
                }
                break;
            case "searchbefore1":
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache, TreeSearchUtil.SearchBtnStatus.LEFT));
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
                break;
            case "searchnext1":
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = true;
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(left_tree_key, leftTree, LList, LFocus, LOldNodeCache, TreeSearchUtil.SearchBtnStatus.RIGHT));
                TreeSearchUtil.CONTROL_SET_ORG_FLAG = false;
                break;
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache, TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(),
                        new TreeSearchUtil.TreeSearchParam(right_tree_key, rightTree, RList, RFocus, ROldNodeCache, TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    /**
     * 确定按钮，将选择的组织返回父页面（版本推送调用）
     */
    private void baritemconfirmByVersion() {
        // Ids come from the set cacheRightRoot stored, so they reflect the right tree as last
        // redrawn by a move, not what is merely checked in it. In edit mode the version's existing
        // eb_controlversionorg rows are deleted at once, while the new rows are only built here
        // and returned to the parent, not saved.
        Set<Long> choosedOrgIds = this.getRightTreeNodeIds();
        Map<Long, String> rightTreeNodeIdAndName = this.getRightTreeNodeIdAndName();
        // When this yields null the new rows are built without a controlversionid value.
        Long controlversionid = IDUtils.toLong(this.getFormCustomParam("controlversionid"));
        if (isEdit()) {
            DeleteServiceHelper.delete("eb_controlversionorg", new QFilter[]{
                    new QFilter("controlversionid", QCP.equals, controlversionid)
            });
            this.writeLog("delete", new MultiLangEnumBridge("删除", "ControlProcessAssignOrgPlugin_1", "epm-eb-formplugin"),
                    new MultiLangEnumBridge("删除成功", "ControlProcessAssignOrgPlugin_2", "epm-eb-formplugin"));
        }
        List<DynamicObject> savez = new ArrayList<>(16);
        choosedOrgIds.forEach(id -> {
            DynamicObject save = BusinessDataServiceHelper.newDynamicObject("eb_controlversionorg");
            save.set("orgrange", id);
            if (controlversionid != null) {
                save.set("controlversionid", controlversionid);
            }

            savez.add(save);
        });
        // The parent receives "dny", one new eb_controlversionorg object per chosen org, and
        // "idAndName", the org id to name map of the right tree.
        Map<String, Object> map = new HashMap<>(16);
        map.put("dny", savez);
        map.put("idAndName", rightTreeNodeIdAndName);
        this.getView().returnDataToParent(map);
        this.getView().close();
    }

    /**
     * 判斷是编辑还是新增
     */
    private boolean isEdit() {
        // Any non-null value counts as edit mode, so a parameter passed as Boolean false still
        // means edit.
        Object isEdit = this.getFormCustomParam("isEdit");
        if (isEdit != null) {
            return true;
        }
        return false;
    }

    /**
     * Stores the right tree as the full org list of the setting: all existing rows of this control
     * process are deleted first, then one row per right-tree id is inserted, so removed orgs
     * disappear and no org is listed twice. The delete and the save are separate calls, each
     * followed by its own log entry, and the control-process cache is refreshed only after the
     * save.
     */
    private void baritemconfirm() {
        Set<Long> choosedOrgIds = this.getRightTreeNodeIds();
        Object settingid = this.getFormCustomParam("settingid");

        DeleteServiceHelper.delete("eb_bgcontrolprocessorg", new QFilter[]{
                new QFilter("controlprocess", QCP.equals, settingid)
        });
        this.writeLog("delete", new MultiLangEnumBridge("删除", "ControlProcessAssignOrgPlugin_1", "epm-eb-formplugin"),
                new MultiLangEnumBridge("删除成功", "ControlProcessAssignOrgPlugin_2", "epm-eb-formplugin"));

        List<DynamicObject> savez = new ArrayList<>(16);
        choosedOrgIds.forEach(id -> {
            DynamicObject save = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolprocessorg");
            save.set("org", id);
            save.set("controlprocess", settingid);
            savez.add(save);
        });

        // With an empty right tree nothing is inserted, and the earlier delete leaves the setting
        // with no orgs.
        SaveServiceHelper.save(savez.toArray(new DynamicObject[0]));
        this.writeLog("save", new MultiLangEnumBridge("保存", "ControlProcessAssignOrgPlugin_3", "epm-eb-formplugin"),
                new MultiLangEnumBridge("保存成功", "ControlProcessAssignOrgPlugin_4", "epm-eb-formplugin"));
        //更新缓存
        CacheServiceHelper.updateProcessByControl();
        this.getView().close();
    }

    /**
     * 单向左
     */
    private void singleMoveLeft() {
        // Removes the checked right-tree nodes from the cached right root, redraws and re-caches
        // it, so the id set used by confirm shrinks too. The same ids then go to
        // TreeUtils.changeLeafTreeCheckNodes for the left tree, and the left root is cached again
        // afterwards.
        TreeView rightTree = (TreeView) this.getView().getControl("treeright");
        List<String> checkOrgIds = rightTree.getTreeState().getCheckedNodeIds();
        // With nothing checked on the right only a tip is shown and neither tree changes.
        if (checkOrgIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择右侧的一个节点。",
                    "ControlProcessAssignOrgPlugin_5","epm-eb-formplugin"));
            return;
        }
        TreeNode rightTreeNode = getCacheRightRoot();
        checkOrgIds.forEach(orgId -> {
            // deleteChildNode is called on the root; right-tree nodes built in this class are all
            // direct children of the root, because loads and moves add them flat.
            rightTreeNode.deleteChildNode(orgId);
        });
        // The widget is rebuilt from the changed root: remove all nodes, add the root, expand it
        // so its children show.
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeNode);
        rightTree.expand(rightTreeNode.getId());
        // cacheRightRoot also rewrites the id, name and id-to-name entries that confirm reads.
        cacheRightRoot(rightTreeNode);

        //刷新左侧Tree
        TreeView leftTree = this.getControl("treeleft");
        TreeNode leftRoot = getCacheLeftRoot();
        TreeUtils.changeLeafTreeCheckNodes(leftTree, leftRoot, checkOrgIds);
        cacheLeftRoot(leftRoot);
    }

    /**
     * 块向左
     */
    private void allMoveLeft() {
        // getChildren includes the root itself, so the id list also carries the root id "-1"; red
        // nodes would be skipped, but right-tree nodes built here carry no colour. Setting the
        // children to null empties the tree, and the cache step then stores an empty id set.
        TreeView rightTree = (TreeView) this.getView().getControl("treeright");
        TreeNode rightTreeNode = getCacheRightRoot();
        List<TreeNode> children = getChildren(rightTreeNode, new ArrayList<>(16));
        List<String> checkOrgIds = new ArrayList<>(children.size());
        children.forEach(child -> checkOrgIds.add(child.getId()));
        rightTreeNode.setChildren(null);
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeNode);
        rightTree.expand(rightTreeNode.getId());
        cacheRightRoot(rightTreeNode);

        //刷新左侧Tree
        TreeView leftTree = this.getControl("treeleft");
        TreeNode leftRoot = getCacheLeftRoot();
        TreeUtils.changeLeafTreeCheckNodes(leftTree, leftRoot, checkOrgIds);
        cacheLeftRoot(leftRoot);
    }

    /**
     * 单向右
     */
    private void singleMoveRight() {
        // Moves the ids from the left tree state's getSelectedNodeId into the right root as flat
        // children. An id is skipped when it is already on the right or, outside version pages,
        // already has an eb_bgcontrolprocessorg row for another control process. Example: selected
        // {1, 2, 3}, the right tree holds 1 and another process holds 3, so only 2 is added.
        TreeView leftTree = (TreeView) this.getView().getControl("treeleft");
        TreeView rightTree = (TreeView) this.getView().getControl("treeright");
        TreeNode leftTreeRoot = getCacheLeftRoot();
        TreeNode rightTreeRoot = getCacheRightRoot();


        Set<Long> rightTreeNodeIds = this.getRightTreeNodeIds();
        List<Long> selectIds = IDUtils.toLongs(leftTree.getTreeState().getSelectedNodeId());
        Set<Long> hasSelect = new HashSet<>(16);
        // Outside the version page, an org counts as taken if a row of another control process
        // holds it; on the version page only the right tree counts.
        if(!isControlVersionPage()){
            // Only rows for the selected orgs are read; rows of the current setting are excluded
            // when settingid is given, so an org this setting already owns is not treated as
            // taken. Without settingid every existing row counts.
            QFilter assignFilter = new QFilter("org", QCP.in, selectIds);
            Object settingid = this.getFormCustomParam("settingid");
            if (settingid != null) {
                assignFilter.and(new QFilter("controlprocess", QCP.not_equals, settingid));
            }
            DataSet dataSet = QueryServiceHelper.queryDataSet("queryAssign", "eb_bgcontrolprocessorg",
                    "org",
                    assignFilter.toArray(), null);
            // The DataSet is closed in finally even when reading a row fails.
            try {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    hasSelect.add(next.getLong("org"));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }



        // Union of ids already on the right and ids held elsewhere; both hold Long values, so
        // contains matches the Long selected ids by value.
        Set<Long> rightTreeExistNodeIds = new HashSet<>(16);
        rightTreeExistNodeIds.addAll(rightTreeNodeIds);
        rightTreeExistNodeIds.addAll(hasSelect);
        selectIds.forEach(selectId -> {
            if (!rightTreeExistNodeIds.contains(selectId)) {
                // The node is looked up in the cached left root down to 20 levels; copyTreeNode
                // takes only id, text and data, so the copy has no children and is placed directly
                // under the right root even when the left node was nested.
                TreeNode node = leftTreeRoot.getTreeNode(selectId.toString(), 20);
                rightTreeRoot.addChild(copyTreeNode(node));
            }
        });
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeRoot);
        rightTree.expand(rightTreeRoot.getId());
        cacheRightRoot(rightTreeRoot);
    }

    /**
     * 全向右
     */
    private void allMoveRight() {
        // Rebuilds the right tree from every descendant of the left root, flattened to one level
        // and without red nodes; the left root itself is not copied. Orgs that were on the right
        // but are missing from the left tree are dropped. Unlike singleMoveRight no query is made,
        // so only the red colour keeps orgs of other processes out.
        TreeView rightTree = (TreeView) this.getView().getControl("treeright");
        TreeNode leftTreeRoot = getCacheLeftRoot();
        TreeNode rightTreeRoot = getCacheRightRoot();
        // The right root's children are cleared before the copy, so already-moved nodes do not
        // appear twice.
        rightTreeRoot.setChildren(new ArrayList<>(16));
        this.copyWholeTree(leftTreeRoot, rightTreeRoot);
        rightTree.deleteAllNodes();
        rightTree.addNode(rightTreeRoot);
        rightTree.expand(rightTreeRoot.getId());
        cacheRightRoot(rightTreeRoot);
    }


    /**
     * 复制整棵树到另一棵树
     */
    public void copyWholeTree(TreeNode fromTree, TreeNode nowtree) {
        // Pre-order walk that appends a copy of each descendant of fromTree directly to nowtree,
        // so nesting is lost. A red child is not copied, yet its own children are still visited.
        // Example: a root with child A holding B, and red child C holding D, gives nowtree the
        // children A, B and D in that order.
        List<TreeNode> childs = fromTree.getChildren();
        if (childs != null) {
            for (TreeNode child : childs) {
                TreeNode copyChild = copyTreeNode(child);
                if (copyChild != null) {
                    nowtree.addChild(copyChild);
                }
                copyWholeTree(child, nowtree);
            }
        }
    }

    public Object getInfoFromFormParam(String key) {
        // Reads a custom parameter from the form show parameter.
        FormShowParameter formParam = this.getView().getFormShowParameter();
        return formParam.getCustomParam(key);
    }

    private void initLeftTree() {
        // The assigned numbers are cached before getOrgChildrenTreeDataEB runs, because createNode
        // reads them back from the page cache to colour nodes. Outside version pages two sets are
        // stored: numbers held by any control process and those of the current setting. On a
        // version page only the version's numbers are stored, so the all-numbers set is null
        // unless cached earlier, and then no node is coloured.
        TreeView leftTree = this.getControl("treeleft");
        TreeNode root = getLeftRoot();    // 根节点
        if (!isControlVersionPage()) {
            // A null settingid makes the query cover every control process.
            Set<String> numbers = queryAssignFormDB(null);
            cacheAllAssignNumbers(numbers);

            Set<String> number = queryAssignFormDB(getFormCustomParam("settingid"));
            cacheAssignNumbers(number);
        } else {
            Set<String> number = queryOrg(IDUtils.toLong(getFormCustomParam("controlversionid")));
            cacheAssignNumbers(number);
        }

        if (root != null) {
            // Type "15" is the same org view type getLeftRoot passes, so the children map and the
            // root come from one org view.
            Map<String, List<TreeNode>> orgChildrenTreeDataEB = getOrgChildrenTreeDataEB("15");
            // Only orgs reachable from the root id through parent ids in the map are attached;
            // rows whose parent chain does not lead to the root never appear.
            expandleftNextLevel(root, orgChildrenTreeDataEB);    // 构建节点孩子为子孙  移除所有根节点为叶子节点的分支
            // The tree is cached with its colours before display; all later handlers start from
            // this cached copy.
            cacheLeftRoot(root);
            leftTree.addNode(root);
            leftTree.expand(root.getId());
            // Grey nodes collected by createNode during the build are checked last, after the root
            // is added and expanded.
            leftTree.checkNodes(checkNodes);
        }
    }

    private Set<String> queryOrg(Long controlversionid) {
        // Returns the numbers of the orgs linked to a control version through orgrange; a null id
        // gives an empty set, so no node turns grey.
        Set<String> strings = new HashSet<>(16);
        if (controlversionid != null) {
            QFilter qFilter = new QFilter("controlversionid", QCP.equals, controlversionid);
            DataSet dataSet = QueryServiceHelper.queryDataSet("querydataset", "eb_controlversionorg",
                    "orgrange.number",
                    qFilter.toArray(), null);
            try {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    strings.add(next.getString("orgrange.number"));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
        return strings;
    }

    private void initRightTree() {
        // On a version page the right tree is loaded only in edit mode, otherwise it starts as the
        // bare root. Elsewhere it is loaded from eb_bgcontrolprocessorg for settingid, which has
        // to be a Long here, while controlversionid has to be a digit string because it goes
        // through Long.parseLong.
        TreeView rightTree = this.getControl("treeright");
        TreeNode root = getRigthRoot();    // 根节点

        if (isControlVersionPage()) {
            if (isEdit()) {
                expandrightNextlevelByVersion(root, Long.parseLong((String) getFormCustomParam("controlversionid")));
            }
        } else {
            expandrightNextlevel(root, (Long) getFormCustomParam("settingid"));
        }
        // Caching right away gives moves and confirm a stored tree and id set from the start.
        cacheRightRoot(root);
        rightTree.addNode(root);
        rightTree.expand(root.getId());
    }

    private boolean isControlVersionPage() {
        // A version page is recognised by parentPage being eb_controlversion or
        // eb_bgmcontroldimension; any other value, or none, means a control-process page.
        if ("eb_controlversion".equals(this.getView().getFormShowParameter().getCustomParam("parentPage"))
                ||
                "eb_bgmcontroldimension".equals(this.getView().getFormShowParameter().getCustomParam("parentPage"))) {
            return true;
        }
        return false;
    }

    private void expandrightNextlevelByVersion(TreeNode root, Long controlversionid) {
        // With a null id no controlversionid filter is added to the query.
        QFBuilder qfBuilder = new QFBuilder();
        if (controlversionid != null) {
            qfBuilder.add(new QFilter("controlversionid", QCP.equals, controlversionid));
        }
        DynamicObjectCollection result = QueryServiceHelper.query("eb_controlversionorg", "id,orgrange.name,orgrange.number,orgrange.id", qfBuilder.toArray());
        List<TreeNode> children = new ArrayList<>(16);
        for (DynamicObject dynamicObject : result) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("name", dynamicObject.getString("orgrange.name"));
            data.put("number", dynamicObject.getString("orgrange.number"));
            // Each node uses the org id as id, "number name" as text and the root as parent; the
            // list replaces any children the root had.
            children.add(new TreeNode(root.getId(), dynamicObject.getString("orgrange.id"), dynamicObject.getString("orgrange.number") + " " + dynamicObject.getString("orgrange.name"), data));
        }
        root.setChildren(children);
    }

    private void expandrightNextlevel(TreeNode root, Long settingid) {
        // The "1 = 1" filter applies when settingid is null, which loads rows of every control
        // process.
        QFilter qFilter = new QFilter("1", QCP.equals, 1);
        if (settingid != null) {
            qFilter = new QFilter("controlprocess", QCP.equals, settingid);
        }
        DynamicObjectCollection result = QueryServiceHelper.query("eb_bgcontrolprocessorg", "org.id,org.number,org.name", qFilter.toArray());
        List<TreeNode> children = new ArrayList<>(16);
        for (DynamicObject dynamicObject : result) {
            Map<String, Object> data = new HashMap<>(16);
            data.put("name", dynamicObject.getString("org.name"));
            data.put("number", dynamicObject.getString("org.number"));
            children.add(new TreeNode(root.getId(), dynamicObject.getString("org.id"), dynamicObject.getString("org.number") + " " + dynamicObject.getString("org.name"), data));
        }
        root.setChildren(children);
    }


    private void expandleftNextLevel(TreeNode parentNode, Map<String, List<TreeNode>> childrenDataMap) {
        // Attaches the children listed under the node's id, then recurses into each child; a node
        // whose child list is empty is set to null children, making it a leaf. Recursion depth
        // equals the depth of the org tree.
        List<TreeNode> treeNodes = childrenDataMap.get(parentNode.getId());
        if (treeNodes != null) {
            parentNode.addChildren(treeNodes);
        }
        if (parentNode.getChildren() != null) {
            if (parentNode.getChildren().size() == 0) {
                // 移除所有根节点为叶子节点的分支
                parentNode.setChildren(null);
            } else {
                for (TreeNode child : parentNode.getChildren()) {
                    expandleftNextLevel(child, childrenDataMap);
                }
            }
        }
    }

    private Map<String, List<TreeNode>> getOrgChildrenTreeDataEB(String ovType) {
        // Loads one org view and groups its nodes by parent id, the map expandleftNextLevel
        // consumes. Filters are view tree type equal to ovType, enabled org, and isfreeze "0" or
        // null; the or is folded into freezeFilter before the three filters are combined. Rows are
        // sorted by level, sortcode and longnumber, so each child list keeps that order.
        Set<String> allNumbers = getCacheAllAssignNumbers();
        Set<String> numbers = getCacheAssignNumbers();

        Map<String, List<TreeNode>> orgHashMap = new HashMap<>(16);
        Set<String> idset = new HashSet<>(16);
        ORM ormOV = ORM.create();
        QFilter f2 = new QFilter("view.treetype", QCP.equals, ovType);
        QFilter f4 = new QFilter("org.enable", QCP.equals, "1");
        QFilter freezeFilter = new QFilter("isfreeze", QCP.equals, "0");
        QFilter freezeFilter1 = new QFilter("isfreeze", QCP.is_null, null);
        freezeFilter.or(freezeFilter1);
        String selectFields = "org.id,org.name,org.number,org.fcomment,parent.id,isleaf,longNumber,level,isfreeze";
        DataSet ds = ormOV.queryDataSet(OrgViewServiceHelper.class.getName(), "bos_org_structure",
                selectFields, new QFilter[]{f2, f4, freezeFilter}, "level,sortcode,longnumber");
        if (ds != null) {
            try {
                Iterator iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    String id = row.getString("org.id");
                    // An org appearing in several rows keeps only its first one; because rows are
                    // sorted by level, the shallowest placement wins.
                    if (idset.contains(id)) {
                        continue;
                    }
                    idset.add(id);
                    String parentid = row.getString("parent.id");
                    String number = row.getString("longNumber");
                    String orgNumber = row.getString("org.number");
                    String name = row.getString("org.name");
                    // 组织树节点
                    TreeNode orgLeft;
                    orgLeft = createNode(id, parentid, number, orgNumber, name, allNumbers, numbers);
                    // The child list of a parent is created on its first child.
                    List<TreeNode> treeNodeList = orgHashMap.computeIfAbsent(parentid, k -> new ArrayList<>(16));
                    treeNodeList.add(orgLeft);
                }
            } catch (Throwable ex) {
                // Errors are rethrown unchanged; the finally block still closes the DataSet.
                throw ex;
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        }
        return orgHashMap;
    }

    private TreeNode createNode(String id, String parentid, String number, String orgNumber, String name, Set<String> allNumbers, Set<String> numbers) {
        // Colour depends on the org number. Example: all-numbers {A, B}, setting numbers {A}: A
        // turns grey, disabled but checkable, and is queued in checkNodes; B, held only by other
        // processes, turns red; C, in neither set, gets no colour. The colour is written to both
        // the node and its data map.
        TreeNode orgLeft = new TreeNode();
        boolean checkNodeFlag = false;
        orgLeft.setId(id);
        orgLeft.setLongNumber(number);
        Map<String, String> data = new HashMap<>(16);
        data.put("name", name);
        data.put("number", orgNumber);
        orgLeft.setData(data);
        orgLeft.setText(orgNumber + " " + name);
        if (allNumbers != null && allNumbers.contains(orgNumber)) {
            if (numbers != null && numbers.contains(orgNumber)) {
                data.put("color", "grey");
                orgLeft.setColor("grey");
                orgLeft.setDisabled(true);
                orgLeft.setCheckable(true);
                checkNodeFlag = true;
            } else {
                data.put("color", "red");
                orgLeft.setColor("red");
            }
        }
        orgLeft.setParentid(parentid);
        if (checkNodeFlag) {
            this.checkNodes.add(orgLeft);
        }
        return orgLeft;
    }

    /**
     * 获取根节点信息
     */
    protected TreeNode getLeftRoot() {
        // Takes the first record returned for an empty parent id and view type "15", ordered by
        // level. When there is none, a placeholder root with id "-1" and the text 全部 is used, and
        // it only gets children if the map holds entries under "-1".
        DynamicObjectCollection root = OrgTreeUtils.getSubOrgByParentId("", "15", null, "level", false);    //获取树形结构的树根节点
        TreeNode rootNode;
        if (CollectionUtils.isEmpty(root)) {
            LocaleString text = new LocaleString(ResManager.loadKDString("全部", "ControlProcessAssignOrgPlugin_7", "epm-eb-formplugin"));
            rootNode = new TreeNode("", "-1", text.getLocaleValue());
        } else {
            DynamicObject orgObj = root.get(0);
            rootNode = genTreeNode(orgObj);
            // A real root gets an empty parent id and starts opened.
            rootNode.setParentid("");
            rootNode.setIsOpened(true);
        }
        return rootNode;
    }

    private TreeNode genTreeNode(DynamicObject orgObj) {
        TreeNode rootleft = new TreeNode();
        // The id comes from the org field; the data "number" takes longnumber, unlike nodes from
        // createNode, whose "number" is the org number.
        Long leftRootId = orgObj.getLong("org");
        rootleft.setId(leftRootId.toString());
        rootleft.setLongNumber(orgObj.getString("longNumber"));
        rootleft.setText(orgObj.getString("name"));
        Map<String, String> data = new HashMap<>();
        data.put("isNew", "1");
        data.put("name", orgObj.getString("name"));
        data.put("number", orgObj.getString("longnumber"));
        data.put("id", orgObj.getString("org"));
        rootleft.setData(data);
        return rootleft;
    }

    /**
     * 获取根节点信息
     */
    protected TreeNode getRigthRoot() {
        // The right root's id "-1" is never added to the cached id set, because cacheRightRoot
        // collects child ids only.
        TreeNode rightTreeNode = new TreeNode();
        rightTreeNode.setId("-1");
        rightTreeNode.setText(ResManager.loadKDString("已分配组织", "ControlProcessAssignOrgPlugin_8", "epm-eb-formplugin"));
        return rightTreeNode;
    }

    /**
     * 通过数据库 找出已分配组织属性
     */
    private Set<String> queryAssignFormDB(Object settingid) {
        // Returns org numbers of eb_bgcontrolprocessorg rows for one control process, or for all
        // when settingid is null; rows whose controlprocess is 0 are skipped.
        QFilter qFilter = new QFilter("1", QCP.equals, 1);
        if (settingid != null) {
            qFilter = new QFilter("controlprocess", QCP.equals, settingid);
        }
        Set<String> strings = new HashSet<>(16);
        DataSet dataSet = QueryServiceHelper.queryDataSet("querydataset", "eb_bgcontrolprocessorg",
                "org.number,controlprocess",
                qFilter.toArray(), null);
        try {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long controlprocess = next.getLong("controlprocess");
                if (controlprocess != 0) {
                    strings.add(next.getString("org.number"));
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return strings;
    }


    /**
     * 缓存已分配组织编码遍历过程
     */
    private void cacheAllAssignNumbers(Set<String> numbers) {
        // Stored as JSON and read back by getCacheAllAssignNumbers.
        this.getPageCache().put(assignAllNumbers, SerializationUtils.toJsonString(numbers));
    }

    /**
     * 获取缓存已分配组织编码遍历过程
     */
    protected Set<String> getCacheAllAssignNumbers() {
        // Returns null when nothing or an empty string is cached, which createNode treats as no
        // org assigned. The set is deserialized as a raw Set.
        if (StringUtils.isNotEmpty(this.getPageCache().get(assignAllNumbers))) {
            Set<String> assignnumbers = SerializationUtils.fromJsonString(this.getPageCache().get(assignAllNumbers), Set.class);
            return assignnumbers;
        }
        return null;
    }

    /**
     * 缓存已分配组织编码
     */
    private void cacheAssignNumbers(Set<String> numbers) {
        // Stored as JSON and read back by getCacheAssignNumbers.
        this.getPageCache().put(assignNumbers, SerializationUtils.toJsonString(numbers));
    }

    /**
     * 获取缓存已分配组织编码
     */
    protected Set<String> getCacheAssignNumbers() {
        // Returns null when nothing or an empty string is cached.
        if (StringUtils.isNotEmpty(this.getPageCache().get(assignNumbers))) {
            Set<String> assignnumbers = SerializationUtils.fromJsonString(this.getPageCache().get(assignNumbers), Set.class);
            return assignnumbers;
        }
        return null;

    }

    /**
     * 缓存左侧树
     */
    protected void cacheLeftRoot(TreeNode rootleft) {
        // The whole tree, children and colours included, is stored as JSON; handlers get a fresh
        // copy on every read, so a change is kept only if it is cached again.
        this.getPageCache().put("lefttree", SerializationUtils.toJsonString(rootleft));
    }

    /**
     * 获取缓存左侧树
     */
    protected TreeNode getCacheLeftRoot() {
        // Returns null when nothing is cached; the check-all, clear-all, expand and collapse
        // handlers stop in that case.
        if (StringUtils.isNotEmpty(this.getPageCache().get("lefttree"))) {
            TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get("lefttree"), TreeNode.class);
            return leftRoot;
        }
        return null;

    }

    /**
     * 缓存右侧树
     */
    protected void cacheRightRoot(TreeNode rootRight) {
        // 获取右侧树根节点
        Queue<TreeNode> queue = TreeSearchUtil.getQueue(rootRight);
        // For each node the queue from TreeSearchUtil.getQueue yields, every child gets its parent
        // id set to that node, and its id, its "name" data and an id-to-name entry are gathered.
        // Each child id has to parse as a long. nodeIds holds child ids only, so the remove below
        // matters only if a child carries the root's id.
        Set<String> nodeIds = new HashSet<>();
        Set<String> nodeNames = new HashSet<>(16);
        Map<Long, String> IdandNumber = new HashMap<>(16);
        // 保存右侧树各个节点ID
        while (!queue.isEmpty()) {
            TreeNode node = queue.poll();
            List<TreeNode> children = node.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    child.setParentid(node.getId());
                    nodeIds.add(child.getId());
                    nodeNames.add((String) ((Map) child.getData()).get("name"));
                    IdandNumber.put(Long.valueOf(child.getId()), (String) ((Map) child.getData()).get("name"));
                }
            }
        }
        // 剔除根节点
        nodeIds.remove(rootRight.getId());

        // Four entries are written together: the tree as JSON and the three collections
        // byte-serialized; the key "rigthTreeNodeIds" has to be spelled the same in
        // getRightTreeNodeIds.
        this.getPageCache().put("righttree", SerializationUtils.toJsonString(rootRight));
        this.getPageCache().put("rightTreeNodeIdAndName", ObjectSerialUtil.toByteSerialized(IdandNumber));
        this.getPageCache().put("rightTreeNodeNames", ObjectSerialUtil.toByteSerialized(nodeNames));
        this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIds));

    }

    private Map<Long, String> getRightTreeNodeIdAndName() {
        // Returns the id-to-name map stored by cacheRightRoot, or an empty map when none has been
        // stored.
        Map<Long, String> nodeIdAndName = new HashMap<>(16);
        String nodeIdsStr = getPageCache().get("rightTreeNodeIdAndName");
        if (nodeIdsStr == null) {
            this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIdAndName));
        } else {
            nodeIdAndName = (Map<Long, String>) ObjectSerialUtil.deSerializedBytes(nodeIdsStr);
        }
        return nodeIdAndName;
    }

    /**
     * 获取右侧树节点ID
     */
    private Set<Long> getRightTreeNodeIds() {

        // Ids are cached as strings; IDUtils.$toLongs turns them into Long values so they compare
        // with the Long ids in singleMoveRight. When nothing is cached, an empty set is stored and
        // returned.
        String nodeIdsStr = this.getPageCache().get("rigthTreeNodeIds");
        Set<Long> nodeIds;
        if (nodeIdsStr == null) {
            nodeIds = new HashSet<>(16);
            this.getPageCache().put("rigthTreeNodeIds", ObjectSerialUtil.toByteSerialized(nodeIds));
        } else {
            nodeIds = (Set<Long>) IDUtils.$toLongs(ObjectSerialUtil.deSerializedBytes(nodeIdsStr));
        }
        return nodeIds;
    }

    /**
     * 获取缓存右侧树
     */
    protected TreeNode getCacheRightRoot() {
        // Unlike getCacheLeftRoot there is no empty check; it relies on initRightTree having
        // cached the root during afterCreateNewData.
        TreeNode rightRoot = SerializationUtils.fromJsonString(this.getPageCache().get("righttree"), TreeNode.class);
        return rightRoot;

    }

    /**
     * 选中当前被勾选节点的所有子孙节点【不包括本节点勾选的节点颜色为RED】
     *
     * @param treeNode 选择节点
     * @param treeNodes 所有子孙节点集合
     * @return 返回转换后的集合
     */
    public List<TreeNode> getChildren(TreeNode treeNode, List<TreeNode> treeNodes) {
        // Pre-order: the node itself is added first, then its subtree; red nodes are left out but
        // still walked. The caller's list is filled in place and returned.
        if (!"red".equals(treeNode.getColor())) {
            treeNodes.add(treeNode);
        }
        if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
            for (TreeNode node : treeNode.getChildren()) {
                getChildren(node, treeNodes);
            }
        }
        return treeNodes;
    }

    //获取选择子节点节点，不包括颜色为红色节点 treeNode 父节点
    public List<String> getChildrenString(TreeNode treeNode, List<String> treeNodes) {
        // Same walk and red rule as getChildren, collecting node ids instead of nodes.
        if (!"red".equals(treeNode.getColor())) {
            treeNodes.add(treeNode.getId());
        }
        if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
            for (TreeNode node : treeNode.getChildren()) {
                getChildrenString(node, treeNodes);
            }
        }
        return treeNodes;
    }

    /**
     * 全部收缩
     */
    protected void collapseAll() {
        // Closes every node below the root that has a child list, while the root's own open flag
        // is left as it is, so the first level stays visible. Only the widget is rebuilt from the
        // changed copy; the page cache keeps the earlier flags.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        if (leftRoot.getChildren() != null) {  // 遍历子级节点
            collapseChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();    // 删除左侧节点
        treeleft.addNode(leftRoot);    // 添加左侧树结构
    }


    /**
     * Nodes with null children are leaves and are skipped.
     */
    protected void collapseChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(false);
                    collapseChild(t, treeleft);
                }
            }
        });
    }

    /**
     * 全部展开
     */
    protected void spreadAll() {
        // Opens the root and every descendant that has a child list; a root without children is
        // redrawn unchanged. As with collapseAll, only the widget is rebuilt, not the cached tree.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        TreeView treeleft = (TreeView) this.getView().getControl("treeleft");
        if (leftRoot.getChildren() != null) {  // 遍历子级节点
            leftRoot.setIsOpened(true);
            spreadChild(leftRoot, treeleft);
        }
        treeleft.deleteAllNodes();    // 删除左侧节点
        treeleft.addNode(leftRoot);    // 添加左侧树结构
    }

    /**
     * Nodes with null children are leaves and are skipped.
     */
    protected void spreadChild(TreeNode leftRoot, TreeView treeleft) {
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(true);
                    spreadChild(t, treeleft);
                }
            }
        });
    }


    /**
     * Registered only on the right tree in initialize; the clicked node id is stored in the page
     * cache under "leftTree_focus_nodeid".
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt){
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView root = (TreeView) evt.getSource();
        String rootKey = root.getKey();
        String nodeId = (String) evt.getNodeId();
        if (rootKey.equals("treeright")){
            this.getPageCache().put("leftTree_focus_nodeid", nodeId);
        }


    }

    /**
     * 拷贝树节点
     */
    private TreeNode copyTreeNode(TreeNode node) {
        // Returns null for a red node, which copyWholeTree checks for; the copy takes id, text and
        // data only, with no children or colour.
        TreeNode newNode = new TreeNode();
        if ("red".equals(node.getColor())) {
            return null;
        }
        newNode.setId(node.getId());
        newNode.setText(node.getText());
        newNode.setData(node.getData());
        return newNode;
    }

    /**
     * 清理树的分支，移除所有根节点为叶子节点的分支
     *
     * @return 子树节点是否有勾选的树节点
     */
    public boolean dealTree1(TreeNode node) {
        // Post-order prune against getRightCheckNodeIds: a child whose subtree holds no listed id
        // is removed through the iterator. A node reports true when a child survives; when none
        // do, it becomes a leaf and reports whether its own id is listed. Example: unlisted X with
        // listed leaf Y and unlisted leaf Z keeps only Y and returns true.
        boolean haveCheck = true;
        List<TreeNode> childs = node.getChildren();
        boolean isCheck = checkNodeOfLeftIsChecked(node);
        if (childs == null) {
            haveCheck = isCheck;
        } else {
            ListIterator<TreeNode> iterator = childs.listIterator();
            while (iterator.hasNext()) {
                TreeNode childNode = iterator.next();
                if (!dealTree1(childNode)) {
                    iterator.remove();
                }
            }
            if (childs.size() == 0) {
                node.setChildren(null);
                haveCheck = isCheck;
            }
        }
        return haveCheck;
    }


    public List<String> getRightCheckNodeIds() {
        // Created as an empty list on first access.
        if (rightTreeCheckedNodeIds == null) {
            rightTreeCheckedNodeIds = new ArrayList<>(16);
        }
        return rightTreeCheckedNodeIds;
    }

    public boolean checkNodeOfLeftIsChecked(TreeNode node) {
        // Matches the node's String id against the list.
        String nodeId = node.getId();
        List<String> checkIds = getRightCheckNodeIds();
        return checkIds.contains(nodeId);
    }

    /**
     * Runs after a left-tree node is checked. A red node, held by another process, is unchecked
     * again with a tip. A yellow node is unchecked only when the cached right tree already holds
     * its id within MAXLEVEL levels.
     */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent tce) {
        //已分配其他方案的组织不允许勾选
        TreeNode cacheLeftRoot = this.getCacheLeftRoot();
        // The lookup uses the cached copy, so the colours are those set when the tree was built.
        TreeNode treeNode = cacheLeftRoot.getTreeNode((String) tce.getNodeId(), MAXLEVEL);
        if ("red".equals(treeNode.getColor())) {
            this.getView().showTipNotification(ResManager.loadKDString("该组织已分配方案，请先取消分配。", "ControlProcessAssignOrgPlugin_9","epm-eb-formplugin"));
            TreeView treeView = this.getControl("treeleft");
            treeView.uncheckNode((String) tce.getNodeId());
        } else if ("yellow".equals(treeNode.getColor())) {
            TreeNode cacheRightRoot = this.getCacheRightRoot();
            if (cacheRightRoot != null && cacheRightRoot.getTreeNode((String) tce.getNodeId(), MAXLEVEL) != null) {
                this.getView().showTipNotification(ResManager.loadKDString("已跳过右树存在节点。", "ControlProcessAssignOrgPlugin_10","epm-eb-formplugin"));
                TreeView treeView = this.getControl("treeleft");
                treeView.uncheckNode((String) tce.getNodeId());
            }
        }
    }
}
