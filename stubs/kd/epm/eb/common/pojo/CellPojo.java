// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

import java.util.Map;

public class CellPojo {

    public Map<String, String> getDimensionAndMemberStringMap() {
        return null;
    }

    public String getValueString() {
        return null;
    }
}
