// Stand-in, not the real class: only what this project calls; a node of the data lock page's org tree (an Entity member:
// id, number, name, leaf flag, its parent and children) with the lock flags of its period columns.
package kd.epm.eb.common.lazytree.datalock;

import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.lazytree.ITreeNode;

public class EntityTree implements ITreeNode, java.io.Serializable {

    private Long id;
    private String number;
    private String name;
    private boolean leaf;
    private EntityTree parent;
    private final List<ITreeNode> children = new ArrayList<>();
    private List<PeriodEnable> periodEnables;

    public EntityTree() {
    }

    public EntityTree(Long id, String number, String name, boolean leaf) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.leaf = leaf;
    }

    public void addChild(EntityTree child) {
        child.parent = this;
        children.add(child);
    }

    public List<ITreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public EntityTree getParent() {
        return parent;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parent == null ? 0L : parent.getId();
    }

    public String getName() {
        return name;
    }

    public List<PeriodEnable> getPeriodEnables() {
        return periodEnables;
    }

    public String getNumber() {
        return number;
    }

    public void setPeriodEnables(Object periodEnables) {
        this.periodEnables = (List<PeriodEnable>) periodEnables;
    }
}
