// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.tree;

import java.util.List;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;

public class TreeNodeUtils {

    public static void getChildrenNodeIds(TreeNode node, Set srcAllNodeIds) {
    }

    public static void getParentIds(String nodeId, TreeNode treeNode, List parentIds) {
    }
}
