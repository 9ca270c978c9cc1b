package kd.epm.eb.formplugin.task.process.pojo;

public class TreeNode {

    public TreeNode() {
    }

    public void addChildNode(TreeNode childNode) {
    }

    public boolean hasChild() {
        return false;
    }
}
