// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.Map;

public class SplitedDataInfo {

    public SplitedDataInfo() {
    }

    public boolean isPastByZero() {
        return false;
    }

    public Map<String, CellValueObj> getHadSaveData() {
        return null;
    }

    public Map<String, CellValueObj> getNotSaveData() {
        return null;
    }

    public void setPastByZero(boolean pastByZero) {
    }
}
