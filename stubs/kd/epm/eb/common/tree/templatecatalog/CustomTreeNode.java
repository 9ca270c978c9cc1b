// Stand-in, not the real class: only what this project calls, with plain defaults; keeps its id, name, data and children
// (as read from JSON) and finds a node by id among its descendants.
package kd.epm.eb.common.tree.templatecatalog;

import java.util.List;
import java.util.Set;

public class CustomTreeNode {

    private String id;
    private String name;
    private java.util.Map<String, Object> data;
    private List<CustomTreeNode> children = new java.util.ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setData(java.util.Map<String, Object> data) {
        this.data = data;
    }

    public void setChildren(List<CustomTreeNode> children) {
        this.children = children;
    }

    public String getId() {
        return id;
    }

    public String getCategory() {
        return null;
    }

    public Set<Long> getChildId(boolean flag) {
        return null;
    }

    public String getLongnumber() {
        return null;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    /** This node or a descendant (down to that many levels) of that id. */
    public CustomTreeNode getTreeNode(Object parentId, int value) {
        if (String.valueOf(parentId).equals(id)) {
            return this;
        }
        for (CustomTreeNode child : value > 0 ? children : new java.util.ArrayList<CustomTreeNode>()) {
            CustomTreeNode found = child.getTreeNode(parentId, value - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public String getParentId() {
        return null;
    }

    public List<CustomTreeNode> getChildren() {
        return children;
    }

    public Object getSeq() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}
