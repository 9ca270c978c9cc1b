// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class DynamicKeyMapping {

    public DynamicKeyMapping() {
    }

    public void setEntryKeyMapping(Map colKeyMap) {
    }

    public void setColKeyList(List colKeyList) {
    }

    public Map<String, String> getEntryKeyMapping() {
        return null;
    }

    public Map<String, String> getPanelKeyMapping() {
        return null;
    }

    public List<String> getColKeyList() {
        return null;
    }
}
