/*
 * Shows a tree of account members for a model, cut down to the accounts passed in by the caller,
 * with expand, collapse and text search over it. getLeftRoot queries epm_accountmembertree for the
 * modelId form parameter and links members by parent id. Members in the set returned by
 * DimMembPermHelper are left out, and children of such members are hung directly on the root.
 * dealTree then drops every branch holding no id from the accountIds form parameter. The result is
 * serialized into the page cache under treeNodeKey; expand and collapse rebuild the view from that
 * cached copy and do nothing until afterCreateNewData has stored it.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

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

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class RuleControlAccountsInfoPlugin extends AbstractFormPlugin {
    /**
     * Key of the tree control that displays the members.
     */
    private static final String treeKey = "treeleft";
    /**
     * Page-cache key holding the serialized tree, also passed to the search helpers.
     */
    private static final String treeNodeKey = "treeNodeleft";
    /**
     * Filled lazily from the accountIds parameter on first use; if that parameter is absent it
     * stays empty and dealTree keeps no leaf.
     */
    private List<String> rightTreeCheckedNodeIds = new ArrayList<>(16);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("allexpand", // 全部展开
                "allshrink", // 全部收缩
                "buttonreflesh", // 刷新
                "searchbefore",// 查找前一条
                "searchnext" // 查找下一条按钮
        );
        // Cast and used without a null check, so the form must contain a searchapleft control.
        Search sl = (Search) this.getControl("searchapleft");
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                searchTreeNodes(event.getText());
            }
        });

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initLeftTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String actionKey = ((Control) evt.getSource()).getKey();
        if (actionKey.equals("allexpand")) {// 全部展开
            this.spreadAll();
        } else if (actionKey.equals("allshrink")) {// 全部收缩
            this.collapseAll();
        } else if (actionKey.equals("buttonreflesh")) {// 刷新树节点
            // An empty search text is passed before the tree is rebuilt from the database.
            CommonServiceHelper.searchTreeNode(this.getPageCache(), (TreeView) this.getControl(treeNodeKey), treeNodeKey, "");
            initLeftTree();
        } else if (actionKey.equals("searchbefore")) {// 查找前一条
            this.searchBefore();
        } else if (actionKey.equals("searchnext")) {// 查找下一条
            this.searchNext();
        }

    }

    /**
     * 设置树节点
     *
     */
    private void initLeftTree() {
        // Order matters: build, prune, replace the view's nodes, cache, then open branches.
        TreeView leftTree = getControl(treeKey);
        TreeNode root = getLeftRoot();
        dealTree(root);
        leftTree.deleteAllNodes();
        leftTree.addNode(root);
        this.cacheLeftRoot(root);
        if (root.getChildren() != null) {
            root.setIsOpened(true);
            this.spreadChild(root);
        }
    }

    /**
     * 按文本搜索树节点
     *
     * @param SearchInfo
     */
    private void searchTreeNodes(String SearchInfo) {
        IPageCache pageCache = this.getPageCache();
        TreeView leftTreeView = (TreeView) this.getControl(treeKey);
        // Code 1 shows the prompt to type text and press Enter; code 2 shows that nothing matched.
        int result = CommonServiceHelper.searchTreeNode(pageCache, leftTreeView, treeNodeKey, SearchInfo);
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。", "RuleControlAccountsInfoPlugin_0", "epm-eb-formplugin"));
        } else if (result == 2) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("没有响应数据", "RuleControlAccountsInfoPlugin_1", "epm-eb-formplugin"));
        }
    }


    private Object getInfoFromFormParam(String key) {
        FormShowParameter formParam = (FormShowParameter) this.getView().getFormShowParameter();
        // Custom parameters are set by the form that opens this one.
        return formParam.getCustomParam(key);
    }

    private TreeNode getLeftRoot() {
        TreeNode membertree = new TreeNode();
        // modelId must be present and numeric; String.valueOf of a missing value gives "null", and
        // Long.parseLong throws on it.
        String modelID = String.valueOf(this.getInfoFromFormParam("modelId"));
        QFilter qModel = new QFilter("model", "=", Long.parseLong(modelID));
        List<Map<String, Object>> accounts = null;
        // Rows are sorted by parent and the first row becomes the root, so the root's parent value
        // must sort first; the try block closes the DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getLeftRoot", "epm_accountmembertree", "id,number,name,parent", qModel.toArray(), "parent");) {
            accounts = CommonServiceHelper.transDataSet(ds);
        }
        // An empty result throws here, since there is no first row.
        String rootID = String.valueOf(accounts.get(0).get("id"));
        membertree.setId(rootID);
        membertree.setText(accounts.get(0).get("number") + " " + accounts.get(0).get("name"));
        // The root row is removed so it is not also placed as a child.
        accounts.remove(0);

        // 如果有成员权限 去除 无权限的成员节点id
        Set<Long> noPermMembIds = DimMembPermHelper.getPermMemberIds(SysDimensionEnum.Account.getNumber(), Long.valueOf(Long.parseLong(modelID)), Long.valueOf(0l), null, DimMembPermType.READ, false);
        // The result maps each parent id to the list of its child rows.
        Map<String, List<Map<String, String>>> memberList = this.getMemberList(accounts,noPermMembIds, rootID);
        this.setEntryNode(membertree, memberList, rootID);
        return membertree;
    }

    /**
     * 将成员结构变成简单map结构，方便后面生成树结构
     *
     * @param dcs
     * @param rootId
     * @return
     */
    private Map<String, List<Map<String, String>>> getMemberList(List<Map<String, Object>> dcs, Set<Long> noPermMembId,String rootId) {
        Map<String, List<Map<String, String>>> menberList = Maps.newHashMap();
        if (noPermMembId == null) {
            // A null permission set is treated as empty, so no member is skipped.
            noPermMembId = new HashSet<>(16);
        }
        if (dcs != null && dcs.size() > 0) {
            String pid = null;
            for (Map<String, Object> task : dcs) {
                String id = String.valueOf(task.get("id"));
                // Ids must be numeric, as Long.valueOf parses them.
                if (noPermMembId.contains(Long.valueOf(id))) {// 无权限控制 跳过
                    continue;
                }
                Map<String, String> memberMap = new HashMap<>();
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number",String.valueOf(task.get("number")));
                // Child text is number, two line breaks, then name, while the root text uses a
                // single space.
                memberMap.put("name", task.get("number") + "\n\n" + task.get("name"));
                pid = String.valueOf(task.get("parent"));
                // For example, if member 12's parent 5 is in the set, member 12 is placed directly
                // under the root.
                if (noPermMembId.contains(Long.valueOf(pid))) {// 无权限控制
                    pid = rootId;
                }
                memberMap.put("parentid", pid);
                // The list for a parent is created when its first child arrives.
                menberList.computeIfAbsent(pid, f -> Lists.newArrayList()).add(memberMap);
            }
        }
        return menberList;
    }

    /**
     * 递归生成下级树节点
     *
     * @param root
     * @param rootNodeList
     * @param headId
     */
    private TreeNode setEntryNode(TreeNode root, Map<String, List<Map<String, String>>> rootNodeList, String headId) {
        if (rootNodeList.get(headId) == null) {
            return root;
        }
        Iterator<Map<String, String>> iter = rootNodeList.get(headId).iterator();
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            if (map.get("parentid").equals(headId)) {   //第一次循环的节点是根节点的子节点。，所以这个if一直成立
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                String entryHeadId = map.get("id");
                // The isNew flag is stored in the node data map together with id, number, name and
                // parentid.
                map.put("isNew", "1");
                entry.setData(map);
                // Each child's subtree is built before the child is attached, depth first.
                setEntryNode(entry, rootNodeList, entryHeadId);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                children.add(entry);
            }
        }
        return root;
    }

    /**
     * Returns whether the node should stay. A leaf stays only if its id is in the checked list; a
     * node with at least one surviving child stays; a node whose children were all removed becomes
     * a leaf and stays only if checked. For example, root with leaf A checked and leaf B not
     * checked loses B, keeps A, and returns true.
     */
    private boolean dealTree(TreeNode node) {
        boolean haveCheck = true;
        // 首先递归处理叶子节点是否选择
        // 不选择为false，选择为true
        List<TreeNode> childs = node.getChildren();
        // Computed for every node, though it only decides the result when no child survives.
        boolean isCheck = checkNodeOfLeftIsChecked(node);
        if (childs == null) {
            // 如果没有子节点,叶子节点是选择的,则保留该节点,否则移除此节点
            haveCheck = isCheck;
        } else {
            ListIterator<TreeNode> iterator = childs.listIterator();
            // 存在下级时
            while (iterator.hasNext()) {
                TreeNode childNode = iterator.next();
                // 不选择下级,移除下级
                if (!dealTree(childNode)) {
                    iterator.remove();
                }
            }
            // Children are set to null so that the expand, collapse and initLeftTree checks treat
            // the node as a leaf.
            if (childs.size() == 0) {//如果该节点没有子节点,将该子节点中的值设置为null
                node.setChildren(null);
                haveCheck = isCheck;
            }
        }
        return haveCheck;
    }

    /**
     * 获取右边已勾选节点id
     *
     * @return
     */
    private List<String> getRightCheckNodeIds() {
        if (rightTreeCheckedNodeIds.isEmpty()) {
            Object ids = getInfoFromFormParam("accountIds");
            if (ids != null) {
                // The parameter is cast unchecked; ids are compared as strings against node ids.
                rightTreeCheckedNodeIds = (List<String>) ids;
            }
        }
        return rightTreeCheckedNodeIds;
    }

    /**
     * 判断节点是否被选中
     *
     * @param node
     * @return
     */
    private boolean checkNodeOfLeftIsChecked(TreeNode node) {
        String nodeId = node.getId();
        List<String> checkIds = getRightCheckNodeIds();
        return checkIds.contains(nodeId);
    }

    /**
     * 全部收缩
     *
     */
    private void collapseAll() {
        // Works on the cached copy; the root itself is not collapsed, only descendants that have
        // children, and the changed tree is not cached again.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        if (leftRoot.getChildren() != null) {
            this.collapseChild(leftRoot);
        }
        TreeView treeleft = (TreeView) this.getView().getControl(treeKey);
        // The whole view tree is replaced with the rebuilt copy.
        treeleft.deleteAllNodes();

        treeleft.addNode(leftRoot);
    }

    /**
     * 全部展开
     *
     */
    private void spreadAll() {
        // Like collapseAll, it opens the cached copy without writing it back to the cache.
        TreeNode leftRoot = getCacheLeftRoot();
        if (leftRoot == null) {
            return;
        }
        if (leftRoot.getChildren() != null) {
            leftRoot.setIsOpened(true);
            this.spreadChild(leftRoot);
        }
        TreeView treeleft = (TreeView) this.getView().getControl(treeKey);
        treeleft.deleteAllNodes();

        treeleft.addNode(leftRoot);
    }

    /**
     * 展开树节点
     *
     * @param leftRoot
     */
    private void spreadChild(TreeNode leftRoot) {
        // Callers must ensure children is not null; leaves are left unchanged.
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {

            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(true);
                    spreadChild(t);
                }
            }
        });
    }

    /**
     * 获取缓存左树
     *
     * @return TreeNode
     */
    private TreeNode getCacheLeftRoot() {
        // A missing or empty cache entry yields null, which expand and collapse treat as nothing
        // to do.
        if (StringUtils.isNotEmpty(this.getPageCache().get(treeNodeKey))) {
            TreeNode leftRoot = SerializationUtils
                    .fromJsonString(this.getPageCache().get(treeNodeKey), TreeNode.class);
            return leftRoot;
        }
        return null;
    }
    /**
     * 缓存左树
     *
     * @param rootleft 树节点
     */
    private void cacheLeftRoot(TreeNode rootleft) {
        this.getPageCache().put(treeNodeKey, SerializationUtils.toJsonString(rootleft));
    }

    /**
     * 收缩树节点
     *
     * @param leftRoot
     */
    private void collapseChild(TreeNode leftRoot) {
        // Same walk as spreadChild, but it clears the opened flag instead; the caller checks
        // children for null first.
        leftRoot.getChildren().forEach(new Consumer<TreeNode>() {
            @Override
            public void accept(TreeNode t) {
                if (t.getChildren() != null) {
                    t.setIsOpened(false);
                    collapseChild(t);
                }
            }
        });
    }

    private void searchNext() {
        TreeView leftTreeView = (TreeView) this.getControl(treeKey);
        // false searches forward; code 2 means the last match has already been reached.
        int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, treeNodeKey, false);
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。", "RuleControlAccountsInfoPlugin_0", "epm-eb-formplugin"));
        } else if (result == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前已经是最后一条数据。", "RuleControlAccountsInfoPlugin_3", "epm-eb-formplugin"));
        }
    }

    private void searchBefore() {
        TreeView leftTreeView = (TreeView) this.getControl(treeKey);
        // true searches backward; code 2 means the first match has already been reached.
        int result = CommonServiceHelper.nextOrBeforeMatchNode(this.getPageCache(), leftTreeView, treeNodeKey, true);
        if (result == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入内容后，按回车键搜索。", "RuleControlAccountsInfoPlugin_0", "epm-eb-formplugin"));
        } else if (result == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前已经是第一条数据。", "RuleControlAccountsInfoPlugin_4", "epm-eb-formplugin"));
        }
    }
}
