// Stand-in, not the real class: only what this project calls; keeps what is set: the query panel's control keys (to their
// dimension numbers), the entry's column keys (to their dimension or column setting numbers) and their order.
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicKeyMapping {

    private Map<String, String> entryKeyMapping = new LinkedHashMap<>();
    private Map<String, String> panelKeyMapping = new LinkedHashMap<>();
    private List<String> colKeyList = new ArrayList<>();

    public DynamicKeyMapping() {
    }

    public void setEntryKeyMapping(Map colKeyMap) {
        this.entryKeyMapping = colKeyMap;
    }

    public void setPanelKeyMapping(Map<String, String> panelKeyMapping) {
        this.panelKeyMapping = panelKeyMapping;
    }

    public void setColKeyList(List colKeyList) {
        this.colKeyList = colKeyList;
    }

    public Map<String, String> getEntryKeyMapping() {
        return entryKeyMapping;
    }

    public Map<String, String> getPanelKeyMapping() {
        return panelKeyMapping;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }
}
