/*
 * Holds the state of one case button on the page: its button key, case id, a defaul flag and a
 * name typed as Object, with plain getters and setters.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

public class CasePageCache {

    private String btnKey;

    private Long id;

    /**
     * A primitive, so it is false until setDefaul is called.
     */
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

    public void setBtnKey(String btnKey) {
        this.btnKey = btnKey;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public void setDefaul(boolean defaul) {
        this.defaul = defaul;
    }
}
