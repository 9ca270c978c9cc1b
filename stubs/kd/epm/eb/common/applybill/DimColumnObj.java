// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class DimColumnObj {

    public DimColumnObj() {
    }

    public DimColumnObj(Object object, String columnKey, String dimNum, Object name, boolean isTreeDim) {
    }

    public boolean isSelected() {
        return false;
    }

    public String getColumnKey() {
        return null;
    }
}
