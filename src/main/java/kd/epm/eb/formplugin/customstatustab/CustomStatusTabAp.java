package kd.epm.eb.formplugin.customstatustab;

import java.util.List;

public class CustomStatusTabAp {

    public CustomStatusTabAp() {
    }

    public String getFocusTabId() {
        return null;
    }

    public void setCustomStatusTabs(List tabs) {
    }

    public List<CustomStatusTab> getCustomStatusTabs() {
        return null;
    }

    public CustomStatusTab getStatusTabByTabId(String tabId) {
        return null;
    }

    public void setFocusTabId(Object tabKey) {
    }
}
