package kd.epm.eb.formplugin.customstatustab;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one custom status tab control: its tabs and the focused tab (kept in the page cache as JSON).
 */
public class CustomStatusTabAp {

    private String focusTabId;
    /**
     * Starts empty, but setCustomStatusTabs stores the given list itself, and a null list makes
     * getStatusTabByTabId throw.
     */
    private List<CustomStatusTab> customStatusTabs = new ArrayList<>();

    public CustomStatusTabAp() {
    }

    public String getFocusTabId() {
        return focusTabId;
    }

    public void setFocusTabId(String tabKey) {
        this.focusTabId = tabKey;
    }

    public void setCustomStatusTabs(List<CustomStatusTab> tabs) {
        this.customStatusTabs = tabs;
    }

    public List<CustomStatusTab> getCustomStatusTabs() {
        return customStatusTabs;
    }

    public CustomStatusTab getStatusTabByTabId(String tabId) {
        // The first match wins, so a duplicate id hides later tabs. It returns null when nothing
        // matches or tabId is null.
        for (CustomStatusTab tab : customStatusTabs) {
            if (tab.getTabId() != null && tab.getTabId().equals(tabId)) {
                return tab;
            }
        }
        return null;
    }
}
