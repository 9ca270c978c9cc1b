package kd.epm.eb.formplugin.qinganalysis.model;

public class TextEditSelectItem {

    public TextEditSelectItem() {
    }

    public String getNumber() {
        return null;
    }

    public String getScope() {
        return null;
    }

    public void setId(Object string) {
    }

    public void setName(Object string) {
    }

    public void setPid(Object string) {
    }

    public void setNumber(Object num) {
    }

    public Object getName() {
        return null;
    }

    public void setScope(Object string) {
    }

    public String getId() {
        return null;
    }
}
