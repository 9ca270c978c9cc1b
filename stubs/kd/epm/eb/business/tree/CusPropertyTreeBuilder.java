// Stand-in, not the real class: only what this project calls, with plain defaults; get gives a builder, buildTree(view,
// cache) a root without property nodes (custom properties are not kept).
package kd.epm.eb.business.tree;

import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class CusPropertyTreeBuilder {

    public static CusPropertyTreeBuilder get(MemberF7Parameter org) {
        return new CusPropertyTreeBuilder();
    }

    public TreeNode buildTree(TreeView treeView, Object pageCache) {
        TreeNode root = new TreeNode("", "", "");
        root.setChildren(new java.util.ArrayList<>());
        return root;
    }

    public void stepLoadTree(TreeView propView, Object object, String string, Object propValueId, Object object2, IPageCache pageCache) {
    }

    public void buildTree(TreeView propTree, IPageCache pageCache, Set selectedMemberIds) {
    }
}
