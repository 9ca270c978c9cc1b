// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.versionconstrast;

import java.awt.Point;
import java.util.List;
import java.util.Map;

public class VersionConstrastNode {

    public void syncData(boolean isClearData) {
    }

    public <D extends VersionConstrastSimpleData> D getData() {
        return null;
    }

    public Map<Long, VersionConstrastNode> getChildNode() {
        return null;
    }

    public int getRowSeq() {
        return 0;
    }

    public int getColSeq() {
        return 0;
    }

    public List<Point> getPoints() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public void calcDiffRate() {
    }

    public void getLeafNodes(List leafNodes) {
    }

    public VersionConstrastNode indexOf(Long rowId) {
        return null;
    }

    public Object getDimensions() {
        return null;
    }

    public List<Point> getPoints(Map memberMap) {
        return null;
    }

    public VersionConstrastNode getRoot() {
        return null;
    }
}
