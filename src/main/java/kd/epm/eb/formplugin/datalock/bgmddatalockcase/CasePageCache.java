package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public class CasePageCache {

    public CasePageCache() {
    }

    public Object getBtnKey() {
        return null;
    }

    public Long getId() {
        return null;
    }

    public boolean isDefaul() {
        return false;
    }

    public Object getName() {
        return null;
    }

    public void setBtnKey(String string) {
    }

    public void setId(Object longValue) {
    }

    public void setName(Object string) {
    }

    public void setDefaul(Object booleanValue) {
    }
}
