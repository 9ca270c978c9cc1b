// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

import java.util.Map;

public class CellPojo {

    private Map<String, String> dimensionAndMemberStringMap;
    private String valueString;

    public Map<String, String> getDimensionAndMemberStringMap() {
        return dimensionAndMemberStringMap;
    }

    public String getValueString() {
        return valueString;
    }
}
