package kd.epm.eb.formplugin.utils;

import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeUtils {

    public static void expandRoot(TreeView leftTree, TreeNode root) {
    }

    public static void changeLeafTreeCheckNodes(TreeView leftTree, TreeNode leftRoot, List checkOrgIds) {
    }
}
