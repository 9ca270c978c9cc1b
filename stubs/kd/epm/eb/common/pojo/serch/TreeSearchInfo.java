// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo.serch;

import java.util.List;

public class TreeSearchInfo {

    public TreeSearchInfo() {
    }

    public Object getNodeIds() {
        return null;
    }

    public String getCurrentId() {
        return null;
    }

    public String getNodeId(boolean flag) {
        return null;
    }

    public void setNodeIds(List nodeIds) {
    }
}
