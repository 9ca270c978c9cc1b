// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

public class DimensionColumnObj {

    public DimensionColumnObj() {
    }

    public DimensionColumnObj(String dimNum, Object name, Object id, String key, Object title) {
    }

    public Object getColName() {
        return null;
    }

    public String getColKey() {
        return null;
    }

    public void setLock(boolean lock) {
    }

    public String getDimNumber() {
        return null;
    }

    public Object getDimName() {
        return null;
    }

    public boolean isLock() {
        return false;
    }
}
