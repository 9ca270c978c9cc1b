// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.applytemplatecolumn;

import java.util.Map;

public class OlapDataEntry {

    public OlapDataEntry() {
    }

    public void setDimMemMap(Map dimGroup) {
    }

    public void setValue(Object colValue) {
    }
}
