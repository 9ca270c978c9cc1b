// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.utils;

import java.util.List;
import java.util.function.Consumer;
import kd.bos.entity.tree.TreeNode;

public class EPMTreeUtils {

    public static void setEntryNode(TreeNode rootTreeNode, List treeList, String headid) {
    }

    public static void spreadAllNode(TreeNode rootTreeNode) {
    }

    public static TreeNode filterTree(TreeNode membertree, java.util.function.Predicate<TreeNode> consumer) {
        return null;
    }

    public static void setEntryNodeWithBreak(TreeNode membertree, List menberList, String headId) {
    }
}
