// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.datalock;

import java.util.List;
import kd.epm.eb.common.lazytree.ITreeNode;

public class EntityTree {

    public List<ITreeNode> getChildren() {
        return null;
    }

    public boolean isLeaf() {
        return false;
    }

    public EntityTree getParent() {
        return null;
    }

    public Object getId() {
        return null;
    }

    public List<PeriodEnable> getPeriodEnables() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public void setPeriodEnables(Object periodEnables) {
    }
}
