package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public class CasePageCache {

    private String btnKey;

    private Long id;

    private boolean defaul;

    private Object name;

    public CasePageCache() {
    }

    public String getBtnKey() {
        return btnKey;
    }

    public Long getId() {
        return id;
    }

    public boolean isDefaul() {
        return defaul;
    }

    public Object getName() {
        return name;
    }

    public void setBtnKey(String string) {
        this.btnKey = string;
    }

    public void setId(Long longValue) {
        this.id = longValue;
    }

    public void setName(Object string) {
        this.name = string;
    }

    public void setDefaul(boolean booleanValue) {
        this.defaul = booleanValue;
    }
}
