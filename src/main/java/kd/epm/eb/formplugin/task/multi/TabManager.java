/*
 * Keeps an ordered list of TabInfo objects and lets callers add, look up, remove and select tabs
 * by their key string. addTabInfo rejects a tab equal to one already held. Key lookups return the
 * first match from the front, and getLastTabKey scans from the back. setSelectTabInfo rewrites the
 * selected flag on every tab, and getSelectedTabInfo reads it back. getTabs hands out the live
 * list.
 */
package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * tab页管理对象
 */
public class TabManager implements Serializable {

    private static final long serialVersionUID = -8065859910169822169L;
    /**
     * Insertion order matters, because getFirstTabInfo and getLastTabKey read the two ends of this
     * list.
     */
    private List<TabInfo> tabs = new ArrayList<>(16);

    /**
     * Equality follows TabInfo.equals; a duplicate returns false and is not added.
     */
    public boolean addTabInfo(TabInfo tab) {
        if (tabs.contains(tab)) {
            return false;
        }
        return tabs.add(tab);
    }

    public TabInfo searchTab(String tabKey) {

        for (TabInfo t : tabs) {
            // A null tabKey throws NullPointerException here; when keys repeat, the first match
            // wins.
            if (tabKey.equals(t.getTabKey())) {
                return t;
            }
        }

        return null;
    }

    public void releaseAll() {
        tabs.clear();
    }

    public TabInfo releaseTabByKey(String key) {

        int index = -1;

        for (int i = 0; i < tabs.size(); i++) {
            TabInfo tab = tabs.get(i);
            if (tab.getTabKey().equals(key)) {
                index = i;
                break;
            }
        }

        // An index still at -1 means no tab matched, so the list is left unchanged and null is
        // returned.
        if (index >= 0) {
            return tabs.remove(index);
        }

        return null;

    }

    public Iterator<TabInfo> iterator() {
        return tabs.iterator();
    }

    public int getTabCount() {
        return tabs.size();
    }


    public void setSelectTabInfo(String tabKey) {
        // Any tab whose key differs is deselected, so an unknown key leaves no tab selected.
        tabs.forEach(e -> e.setSelected(e.getTabKey().equals(tabKey)));
    }


    public TabInfo getSelectedTabInfo() {
        for (TabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }

    /**
     * 获取末尾TAB（跳过指定key的TAB）
     */
    public String getLastTabKey(String key) {
        // Scanning from the end, keys [a, b, c] with key c give b, and with key x give c; null
        // comes back only when the list is empty or every key equals key.
        for (int i = tabs.size() - 1; i >= 0; i--) {
            TabInfo tab = tabs.get(i);
            String currentKey = tab.getTabKey();
            if (!tab.getTabKey().equals(key)) {
                return currentKey;
            }
        }
        return null;
    }

    public TabInfo getFirstTabInfo() {
        return tabs.size() > 0 ? tabs.get(0) : null;
    }

    public List<TabInfo> getTabs() {
        // Changes made through this list skip the duplicate check in addTabInfo.
        return tabs;
    }
}
