// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.lazytree.bgmdDatalock;

import java.util.List;

public class BgmdEntityTree {

    public BgmdEntityTree getParent() {
        return null;
    }

    public List<BgmdEntityTree> getChildren() {
        return null;
    }

    public Object getId() {
        return null;
    }
}
