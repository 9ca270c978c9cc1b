// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.versionconstrast;

import java.awt.Point;
import java.util.List;
import java.util.Map;

public class VersionConstrastNode {

    public void syncData(boolean isClearData) {
    }

    public VersionConstrastData getData() {
        return null;
    }

    public Map getChildNode() {
        return null;
    }

    public Object getRowSeq() {
        return null;
    }

    public Object getColSeq() {
        return null;
    }

    public List<Point> getPoints() {
        return null;
    }

    public Object getId() {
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

    public Object getRoot() {
        return null;
    }
}
