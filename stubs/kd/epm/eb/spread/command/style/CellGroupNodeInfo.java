// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

public class CellGroupNodeInfo {

    public CellGroupNodeInfo() {
    }

    public CellGroupNodeInfo(int row, int col, int groupNodeType, Object drill, Object ti) {
    }

    public static CellGroupNodeInfo ofSmallRadix(int row, int col, Integer groupNodeType, Integer level, boolean flag) {
        return new CellGroupNodeInfo();
    }

    public static CellGroupNodeInfo ofSmallRadix(int row, int col, Integer groupNodeType, Integer level) {
        return new CellGroupNodeInfo();
    }
}
