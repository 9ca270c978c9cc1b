package kd.epm.eb.formplugin.customtree.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the custom tree control: id, parent id, label, the key of its tag (icons and operations
 * in TreeConfig) and whether it is a leaf; sent to the front end as JSON and read back from its events.
 */
public class Node {

    private String id;
    private String pid;
    private String label;
    private String tag;
    private boolean isLeaf;
    /**
     * Null until the first addChild or setChildren call; readers must allow a null list, not only
     * an empty one.
     */
    private List<Node> children;

    public Node() {
    }

    public Node(String id, String pid, String label, String tag, boolean isLeaf) {
        this.id = id;
        this.pid = pid;
        this.label = label;
        this.tag = tag;
        this.isLeaf = isLeaf;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public void setLeaf(boolean leaf) {
        isLeaf = leaf;
    }

    /**
     * Creates the list on first use, so a node never given a child keeps null children. Duplicates
     * are not checked and the child's pid is not set.
     */
    public void addChild(Node child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public List<Node> getChildren() {
        return children;
    }

    /**
     * Stores the given list itself; later addChild calls then add to the caller's list.
     */
    public void setChildren(List<Node> children) {
        this.children = children;
    }
}
