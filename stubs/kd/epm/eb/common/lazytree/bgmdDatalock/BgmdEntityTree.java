// Stand-in, not the real class: only what this project calls; a node of the lock page's org tree (a view member: id, number,
// name, its parent and children) with its lock flags by period column.
package kd.epm.eb.common.lazytree.bgmdDatalock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BgmdEntityTree implements kd.epm.eb.common.lazytree.ITreeNode, java.io.Serializable {

    private Long id;
    private String number;
    private String name;
    private BgmdEntityTree parent;
    private final List<BgmdEntityTree> children = new ArrayList<>();
    private final Map<String, Boolean> locks = new LinkedHashMap<>();

    public BgmdEntityTree() {
    }

    public BgmdEntityTree(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public BgmdEntityTree getParent() {
        return parent;
    }

    public List<BgmdEntityTree> getChildren() {
        return children;
    }

    public void addChild(BgmdEntityTree child) {
        child.parent = this;
        children.add(child);
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parent == null ? 0L : parent.getId();
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** The lock flags by period column. */
    public Map<String, Boolean> getLocks() {
        return locks;
    }
}
