// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.List;
import kd.bos.entity.tree.TreeNode;

public class EpmTreeUtils {

    public static void spreadAllNode(TreeNode tree) {
    }

    public static void setEntryNode(TreeNode bizrulecatalog, List treeList, String rootNodeId) {
    }
}
