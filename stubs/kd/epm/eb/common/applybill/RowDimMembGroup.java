// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applybill;

import java.util.Map;

public class RowDimMembGroup {

    public RowDimMembGroup() {
    }

    public Object getCurrentDimCol() {
        return null;
    }

    public Map<String, Long> getDimMembIds() {
        return null;
    }

    public void setEntryKey(String entityKey) {
    }

    public void setRowId(Object longValue) {
    }

    public void setCurrentDimCol(String columnKey) {
    }
}
