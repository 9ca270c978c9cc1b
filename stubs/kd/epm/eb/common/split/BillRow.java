// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.split;

import java.util.Map;

public class BillRow {

    public BillRow() {
    }

    public java.util.Map<String, DimMember> getRowDimMembInfo() {
        return null;
    }

    public Map<String, Object> getColVals() {
        return null;
    }

    public void setRowDimMembInfo(Map rowDimMembs) {
    }
}
