// Stand-in, not the real class: only what this project calls; a cell to write (its members by dimension and value).
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;

public class OlapDataEntry {

    private Map<String, String> dimMemMap;
    private Object value;

    public OlapDataEntry() {
    }

    public void setDimMemMap(Map dimGroup) {
        dimMemMap = dimGroup;
    }

    public void setValue(Object colValue) {
        value = colValue;
    }

    public Map<String, String> getDimMemMap() {
        return dimMemMap;
    }

    public Object getValue() {
        return value;
    }
}
