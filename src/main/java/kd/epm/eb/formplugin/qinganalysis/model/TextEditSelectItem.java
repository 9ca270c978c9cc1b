/*
 * Holds a selectable item's number, scope, id, name and pid, each as a string, with a getter and a
 * setter per field and no other logic.
 */
package kd.epm.eb.formplugin.qinganalysis.model;

public class TextEditSelectItem {

    private String number;

    private String scope;

    private String id;

    private String name;

    private String pid;

    /**
     * The no-argument constructor leaves every field null, so a caller must set each field it
     * later reads.
     */
    public TextEditSelectItem() {
    }

    public String getNumber() {
        return number;
    }

    public String getScope() {
        return scope;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }
}
