// Stand-in, not the real class: matching tree node ids of a search and the one the user is on.
package kd.epm.eb.common.pojo.serch;

import java.util.ArrayList;
import java.util.List;

public class TreeSearchInfo {

    private List<String> nodeIds = new ArrayList<>();
    private int current;

    public TreeSearchInfo() {
    }

    public List<String> getNodeIds() {
        return nodeIds;
    }

    public String getCurrentId() {
        return nodeIds.isEmpty() ? null : nodeIds.get(current);
    }

    /** Moves to the previous (up) or next match; null past either end. */
    public String getNodeId(boolean up) {
        int next = up ? current - 1 : current + 1;
        if (next < 0 || next >= nodeIds.size()) {
            return null;
        }
        current = next;
        return nodeIds.get(current);
    }

    public TreeSearchInfo setNodeIds(List<String> nodeIds) {
        this.nodeIds = nodeIds;
        return this;
    }
}
