// Stand-in, not the real class: only what this project calls, with plain defaults; get keeps the member F7 parameter, buildTree(view,
// cache) a root with a node (no children yet) for each custom property of its model and dimension (eb_customproperty, by dseq), added to the tree view.
package kd.epm.eb.business.tree;

import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class CusPropertyTreeBuilder {

    private final MemberF7Parameter param;

    private CusPropertyTreeBuilder(MemberF7Parameter param) {
        this.param = param;
    }

    public static CusPropertyTreeBuilder get(MemberF7Parameter org) {
        return new CusPropertyTreeBuilder(org);
    }

    public TreeNode buildTree(TreeView treeView, Object pageCache) {
        TreeNode root = new TreeNode("", "", "");
        root.setChildren(new java.util.ArrayList<>());
        for (kd.bos.dataentity.entity.DynamicObject p : kd.bos.servicehelper.QueryServiceHelper.query("eb_customproperty", "id,name",
                new kd.bos.orm.query.QFilter("model", "=", param.getModelId()).and("dimension", "=", param.getDimensionId()).toArray(), "dseq")) {
            TreeNode node = new TreeNode("", p.getString("id"), p.getString("name"));
            node.setChildren(new java.util.ArrayList<>());
            root.addChild(node);
        }
        treeView.addNode(root);
        return root;
    }

    public void stepLoadTree(TreeView propView, Object expandIds, String cacheKey, Object propValueId, Object selectedMemberIds, IPageCache pageCache) {
    }

    public void buildTree(TreeView propTree, IPageCache pageCache, Set selectedMemberIds) {
    }
}
