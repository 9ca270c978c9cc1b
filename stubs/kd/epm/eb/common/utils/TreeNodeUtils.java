// Stand-in, not the real class: only what this project calls, with plain defaults; getTreeNodesCount counts a node and its subtree, getNodeProperties/writeProperties read and write a node's data map, createTree links the nodes of a map by their parent ids, getBaseClone copies a node (each of a list) without its children.
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

public class TreeNodeUtils {

    /** Hangs each node of the map (by id) under the node of its parent id and gives back the root given. */
    public static TreeNode createTree(Map treeNodeMap, TreeNode treeNode) {
        for (Object node : treeNodeMap.values()) {
            TreeNode parent = (TreeNode) treeNodeMap.get(((TreeNode) node).getParentid());
            if (parent != null && node != treeNode) {
                parent.addChild(node);
            }
        }
        return treeNode;
    }

    /** Puts the value into the node's data map under the key. */
    public static void writeProperties(String key, String longnumber, TreeNode node) {
        ((Map) node.getData()).put(key, longnumber);
    }

    public static void writeProperties(String key, int level, TreeNode node) {
        ((Map) node.getData()).put(key, level);
    }

    public static void treeConvertList(TreeNode selectRoot, List nodeList) {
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

    public static TreeNode createTreeNodeByObject(DynamicObject member, String number, String[] fields) {
        return null;
    }

    public static TreeNode createTreeContainShare(Map members, TreeNode root, Map shareMembers) {
        return null;
    }

    public static TreeNode getBaseClone(Object nodes) { // the node's parent id, id, text and data, without its children
        TreeNode node = (TreeNode) nodes;
        return node == null ? null : new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData());
    }

    public static List<TreeNode> getBaseClone(List<TreeNode> nodes) { // each node so
        List<TreeNode> clones = new ArrayList<>();
        nodes.forEach(n -> clones.add(getBaseClone((Object) n)));
        return clones;
    }

    /** The value under the key in the node's data map. */
    public static Object getNodeProperties(String key, TreeNode leftRoot) {
        return ((Map) leftRoot.getData()).get(key);
    }
}
