package kd.epm.eb.formplugin.customstatustab;

public class CustomStatusTab {

    public CustomStatusTab() {
    }

    public String getTabId() {
        return null;
    }

    public Object getTabName() {
        return null;
    }

    public Object getTabStatusName() {
        return null;
    }

    public Object getTabStatusBackColor() {
        return null;
    }

    public Object isShowClose() {
        return null;
    }

    public void setTabStatusName(Object string) {
    }

    public void setTabStatusBackColor(Object string) {
    }

    public void setTabId(Object tabKey) {
    }

    public void setTabName(Object tabName) {
    }

    public void setShowClose(Object flag) {
    }

    public void setIconClass(String string) {
    }

    public void setIconColor(String string) {
    }
}
