package kd.epm.eb.formplugin.task.multi;

public class TabInfo {

    public TabInfo() {
    }

    public TabInfo(Object string, Object tabName) {
    }

    public String getTabKey() {
        return null;
    }

    public Object getUserObject(String string) {
        return null;
    }

    public Object setSelected(Object object) {
        return null;
    }

    public boolean isSelected() {
        return false;
    }

    public Object getUserObjects() {
        return null;
    }

    public String getTabName() {
        return null;
    }

    public void setUserObjects(Object userObjects) {
    }

    public void setTabName(Object tabName) {
    }

    public void putUserObject(String string, Object template) {
    }
}
