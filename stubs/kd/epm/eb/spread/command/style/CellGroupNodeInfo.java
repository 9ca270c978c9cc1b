// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.command.style;

public class CellGroupNodeInfo {

    public CellGroupNodeInfo() {
    }

    public CellGroupNodeInfo(int row, int col, int groupNodeType, Object drill, Object ti) {
    }

    public static Object ofSmallRadix(Object row, Object col, Integer groupNode, int value, boolean flag) {
        return null;
    }

    public static Object ofSmallRadix(Object row, Object col, Object index, int value) {
        return null;
    }

    public static Object ofSmallRadix(Object row, Object col, Object groupIndex, Integer integer) {
        return null;
    }

    public static Object ofSmallRadix(Object row, Object col, int groupNodeType, Object ti, boolean flag) {
        return null;
    }
}
