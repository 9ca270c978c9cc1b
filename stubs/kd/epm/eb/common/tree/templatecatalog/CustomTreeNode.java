// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.tree.templatecatalog;

import java.util.List;
import java.util.Set;

public class CustomTreeNode {

    public String getId() {
        return null;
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
        return null;
    }

    public Object getData() {
        return null;
    }

    public CustomTreeNode getTreeNode(Object parentId, int value) {
        return null;
    }

    public String getParentId() {
        return null;
    }

    public List<CustomTreeNode> getChildren() {
        return null;
    }

    public Object getSeq() {
        return null;
    }

    public String getNumber() {
        return null;
    }
}
