/*
 * A plain bean with no logic: every String field stays null and showClose stays false until set.
 * CustomStatusTabAp.getStatusTabByTabId finds a tab by tabId and skips tabs whose id is null. Each
 * tab of one control therefore needs a distinct non-null id to be found, and the first match in
 * list order wins.
 */
package kd.epm.eb.formplugin.customstatustab;

/**
 * One tab of the custom status tab control: id, caption, status text and colour, close button, icon.
 */
public class CustomStatusTab {

    private String tabId;
    private String tabName;
    private String tabStatusName;
    private String tabStatusBackColor;
    private boolean showClose;
    private String iconClass;
    private String iconColor;

    public CustomStatusTab() {
    }

    public String getTabId() {
        return tabId;
    }

    /**
     * The id set here is what CustomStatusTabAp.setFocusTabId and getStatusTabByTabId compare
     * against.
     */
    public void setTabId(String tabKey) {
        this.tabId = tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabStatusName() {
        return tabStatusName;
    }

    public void setTabStatusName(String tabStatusName) {
        this.tabStatusName = tabStatusName;
    }

    public String getTabStatusBackColor() {
        return tabStatusBackColor;
    }

    public void setTabStatusBackColor(String tabStatusBackColor) {
        this.tabStatusBackColor = tabStatusBackColor;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public String getIconClass() {
        return iconClass;
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }
}
