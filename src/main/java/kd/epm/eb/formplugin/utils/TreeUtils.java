package kd.epm.eb.formplugin.utils;

import java.util.List;
import java.util.Map;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * Helpers of the two-tree assign pages (left: all orgs, right: the chosen ones).
 */
public class TreeUtils {

    /** Opens the root of a freshly drawn tree. */
    public static void expandRoot(TreeView leftTree, TreeNode root) {
        if (leftTree != null && root != null) {
            // Expands only the root, by its id.
            leftTree.expand(root.getId());
        }
    }

    /**
     * Nodes moved back from the right tree are free again on the left tree: they lose the grey
     * "already chosen" look, become enabled and are unchecked.
     */
    public static void changeLeafTreeCheckNodes(TreeView leftTree, TreeNode leftRoot, List<String> checkOrgIds) {
        if (leftTree == null || leftRoot == null || checkOrgIds == null || checkOrgIds.isEmpty()) {
            return;
        }
        for (String id : checkOrgIds) {
            TreeNode node = leftRoot.getTreeNode(id);
            if (node == null) {
                continue;
            }
            node.setDisabled(false);
            // The colour is cleared on the node and, when the node data is a Map, in the data too.
            node.setColor(null);
            if (node.getData() instanceof Map) {
                ((Map<?, ?>) node.getData()).remove("color");
            }
            // Each changed node is sent to the tree. The uncheck after the loop covers every given
            // id, including ids not found in the tree.
            leftTree.updateNode(node);
        }
        leftTree.uncheckNodes(checkOrgIds);
    }
}
