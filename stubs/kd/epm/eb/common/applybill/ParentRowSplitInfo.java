// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.Map;

public class ParentRowSplitInfo {

    public ParentRowSplitInfo() {
    }

    public Object getRowId() {
        return null;
    }

    public int getRowIndexOnCache() {
        return 0;
    }

    public java.util.Map<String, java.math.BigDecimal> getTotalModifiedData() {
        return null;
    }

    public void setTotalModifiedData(Map totalModifiedData) {
    }

    public void setRowIndexOnCache(int rowIndexOnCache) {
    }

    public void setRowId(Long rowId) {
    }
}
