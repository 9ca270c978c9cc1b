// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.compress.object.node;

import java.util.List;
import kd.bos.entity.tree.TreeNode;

public class Node2Array {

    public static Node2Array get() {
        return null;
    }

    public List<Object[]> toArray(TreeNode rootleft, String[] strings, String[] strings2) {
        return null;
    }

    public TreeNode fromArray(List nodes) {
        return null;
    }
}
