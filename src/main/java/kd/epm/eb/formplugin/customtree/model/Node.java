package kd.epm.eb.formplugin.customtree.model;

public class Node {

    public Node() {
    }

    public Node(String id, String pid, String label, String string, boolean isLeaf) {
    }

    public String getId() {
        return null;
    }

    public void addChild(Node groupNode) {
    }

    public Object getChildren() {
        return null;
    }

    public String getTag() {
        return null;
    }
}
