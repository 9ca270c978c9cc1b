// Stand-in, not the real class: only what this project calls, with plain defaults; getTreeNodesCount counts a node and its subtree.
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

public class TreeNodeUtils {

    public static TreeNode createTree(Map treeNodeMap, TreeNode treeNode) {
        return null;
    }

    public static void writeProperties(String string, String longnumber, TreeNode node) {
    }

    public static void writeProperties(String string, int level, TreeNode node) {
    }

    public static void treeConvertList(TreeNode selectRoot, List list) {
    }

    public static void treeConvertList(TreeNode leftRoot, ArrayList treeList) {
    }

    public static void ListSortByDseq(TreeNode root) {
    }

    public static int getTreeNodesCount(TreeNode root) {
        int count = 1; // the node and all nodes below it
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                count += getTreeNodesCount(child);
            }
        }
        return count;
    }

    public static TreeNode createTreeNodeByObject(DynamicObject member, String number, String[] strings) {
        return null;
    }

    public static TreeNode createTreeContainShare(Map members, TreeNode root, Map shareMembers) {
        return null;
    }

    public static TreeNode getBaseClone(Object nodes) {
        return null;
    }

    public static Object getNodeProperties(String string, TreeNode leftRoot) {
        return null;
    }
}
