package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One report tab of the task workbench: its key (the tab is the same tab when the key is), the title
 * shown, whether it is the selected tab, and the objects the tab carries (report process, org, ...).
 */
public class TabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabKey;
    private String tabName;
    private boolean selected;
    /**
     * This map can become null through setUserObjects, so getUserObject and putUserObject check
     * for null first; putUserObject makes a new map.
     */
    private Map<String, Object> userObjects = new HashMap<>(16);

    public TabInfo() {
    }

    public TabInfo(String tabKey, String tabName) {
        this.tabKey = tabKey;
        this.tabName = tabName;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Object getUserObject(String key) {
        return userObjects == null ? null : userObjects.get(key);
    }

    public void putUserObject(String key, Object value) {
        if (userObjects == null) {
            userObjects = new HashMap<>(16);
        }
        userObjects.put(key, value);
    }

    /**
     * Returns the tab's own map, so changes to it change the tab.
     */
    public Map<String, Object> getUserObjects() {
        return userObjects;
    }

    public void setUserObjects(Map<String, Object> userObjects) {
        this.userObjects = userObjects;
    }

    /**
     * Only the key counts: tabs with the same key but different names, selection or objects are
     * equal. Two tabs with a null key are equal too.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TabInfo && Objects.equals(tabKey, ((TabInfo) o).tabKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tabKey);
    }
}
