// Stand-in, not the real class: a node of a model's RPA integration category tree (id, number, name, parent, children).
package kd.epm.eb.common.tree.integrationcate;

public class IntegrationCateTree implements kd.epm.eb.common.tree.ITreeNode<Object>, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private IntegrationCateTree parent;
    private final java.util.List<IntegrationCateTree> children = new java.util.ArrayList<>();

    public IntegrationCateTree() {
    }

    public IntegrationCateTree(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IntegrationCateTree getParent() {
        return parent;
    }

    @Override
    public java.util.List<IntegrationCateTree> getChildren() {
        return children;
    }

    public void addChild(IntegrationCateTree child) {
        child.parent = this;
        children.add(child);
    }
}
