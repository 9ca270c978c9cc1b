// Stand-in, not the real class: only what this project calls, with plain defaults; get gives a builder that keeps its
// parameter and tree key (the cache key of its tree); buildTree(treeView, pageCache) adds the members that the parameter's
// filters give (a view's members, or the dimension's; node id = member id; disabled ones only when the parameter shows them) as a tree to the view and caches it under its key;
// with selected member ids it builds the tree anew (as without them) and checks those members.
package kd.epm.eb.business.tree;

import java.util.List;
import java.util.Set;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

public class MemberTreeBuilder {

    private String treeKey;

    MemberF7Parameter f7Param;

    public static MemberTreeBuilder get(MemberF7Parameter f7Param) {
        MemberTreeBuilder builder = new MemberTreeBuilder();
        builder.f7Param = f7Param;
        return builder;
    }

    public static void registerQueryListener(TreeView propertyTree, Object iSearchTree) {
    }

    public static void registerNodeListener(TreeView propertyTree, Object memberTreeRangeF7) {
    }

    public static void registerNodeCheckListener(TreeView propertyTree, Object memberTreeRangeF7) {
    }

    public static MemberTreeBuilder get(MemberF7Parameter _f7Param, LogStats stats) {
        return new MemberTreeBuilder();
    }

    public MemberTreeBuilder setTreeKey(String treeKey) {
        this.treeKey = treeKey;
        return this;
    }

    public String getCacheTreeKey() {
        return treeKey;
    }

    public void buildTree(TreeView view, IPageCache pageCache, Set selectedMemberIds) {
        view.deleteAllNodes();
        buildTree(view, pageCache);
        view.checkNodes(new java.util.ArrayList<>(selectedMemberIds == null ? Set.of() : selectedMemberIds));
    }

    public void buildTree(TreeView treeView, IPageCache pageCache) {
        if (f7Param == null) {
            return;
        }
        f7Param.loadData();
        String entity = f7Param.isView() ? "eb_viewmember" : kd.bos.runner.Store.byId("epm_dimension", f7Param.getDimensionId()).getString("membermodel");
        java.util.Map<Object, kd.bos.entity.tree.TreeNode> nodes = new java.util.LinkedHashMap<>();
        java.util.Map<Object, Object> parents = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject m : kd.bos.runner.Store.find(entity, f7Param.listFilter().toArray(), "dseq", 0)) {
            Object id = f7Param.isView() ? m.get("memberid") : m.getPkValue();
            kd.bos.dataentity.entity.DynamicObject member = f7Param.isView() ? kd.bos.runner.Store.anyById(id) : m;
            if (member != null && member.getBoolean("disable") && !kd.epm.eb.common.utils.convert.Convert.toBool(f7Param.isShowDisable(), false)) {
                continue; // a disabled member only with "show disabled"
            }
            kd.bos.dataentity.entity.DynamicObject parent = m.getDynamicObject("parent");
            parents.put(String.valueOf(id), parent == null ? null : String.valueOf(f7Param.isView() ? parent.get("memberid") : parent.getPkValue()));
            kd.bos.entity.tree.TreeNode node = new kd.bos.entity.tree.TreeNode(parents.get(String.valueOf(id)), String.valueOf(id), m.getString("name"));
            node.setLongNumber(m.getString("longnumber"));
            node.setLongText(m.getString("membersource")); // what the pages read as the member's source
            nodes.put(String.valueOf(id), node);
        }
        kd.bos.entity.tree.TreeNode root = null;
        for (java.util.Map.Entry<Object, kd.bos.entity.tree.TreeNode> e : nodes.entrySet()) {
            kd.bos.entity.tree.TreeNode parent = nodes.get(parents.get(e.getKey()));
            if (parent != null) {
                parent.addChild(e.getValue());
            } else if (root == null) {
                root = e.getValue();
            }
        }
        if (root != null) {
            treeView.addNode(root);
            kd.epm.eb.common.member.f7.F7TreeUtils.cacheTreeNodeData(pageCache, "CACHE_F7_TREE_MEMBER_NODE_DATA_" + treeKey, root);
        }
    }

    public void stepLoadTree(TreeView treeView, List expandIds, String cacheKey, Object nodeId, Object object, IPageCache pageCache) {
    }
}
