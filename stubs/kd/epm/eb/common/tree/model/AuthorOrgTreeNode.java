// Stand-in, not the real class: only what this project calls; a node of the permitted-organisation tree: the org's id,
// name, number and long number (the ancestors' numbers joined by "!"), its parent and children.
package kd.epm.eb.common.tree.model;

public class AuthorOrgTreeNode implements java.io.Serializable {

    private long id;
    private String name;
    private String number;
    private String longNumber;
    private AuthorOrgTreeNode parent;
    private final java.util.List<AuthorOrgTreeNode> children = new java.util.ArrayList<>();

    public AuthorOrgTreeNode() {
    }

    public AuthorOrgTreeNode(long id, Object name, Object parent) {
        this.id = id;
        this.name = name == null ? null : name.toString();
        setParent(parent);
    }

    public void setParent(Object parentNode) {
        this.parent = (AuthorOrgTreeNode) parentNode;
        if (parent != null && !parent.children.contains(this)) {
            parent.children.add(this);
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public AuthorOrgTreeNode getParent() {
        return parent;
    }

    public java.util.List<AuthorOrgTreeNode> getChildren() {
        return children;
    }
}
