// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeUtils {

    public static void filter(TreeNode rootNode, Object hashSet) {
    }
}
