// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.tree;

import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

public class DynamicTreeBuilder {

    public static DynamicTreeBuilder get(MemberF7Parameter orgF7Parameter) {
        return null;
    }

    public TreeNode buildTree(TreeView treeView, IPageCache pageCache, Set set) {
        return null;
    }
}
