// Stand-in, not the real class: only what this project calls, with plain defaults; setEntryNode builds the tree below a node from a flat list.
package kd.epm.eb.business.utils;

import java.util.List;
import java.util.function.Consumer;
import kd.bos.entity.tree.TreeNode;

public class EPMTreeUtils {

    public static void setEntryNode(TreeNode rootTreeNode, List treeList, String headid) {
        for (Object row : treeList) { // the nodes of the flat list (maps of id, parentid, name) below headid, each with those below it
            java.util.Map<?, ?> node = (java.util.Map<?, ?>) row;
            if (headid != null && headid.equals(node.get("parentid")) && !headid.equals(node.get("id"))) {
                TreeNode child = new TreeNode(headid, (String) node.get("id"), (String) node.get("name"));
                rootTreeNode.addChild(child);
                setEntryNode(child, treeList, (String) node.get("id"));
            }
        }
    }

    public static void spreadAllNode(TreeNode rootTreeNode) {
    }

    public static TreeNode filterTree(TreeNode membertree, java.util.function.Predicate<TreeNode> consumer) {
        return null;
    }

    public static void setEntryNodeWithBreak(TreeNode membertree, List menberList, String headId) {
    }
}
