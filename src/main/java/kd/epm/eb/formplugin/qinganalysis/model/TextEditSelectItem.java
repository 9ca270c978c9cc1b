package kd.epm.eb.formplugin.qinganalysis.model;

public class TextEditSelectItem {

    private String number;

    private String scope;

    private String id;

    private String name;

    private String pid;

    public TextEditSelectItem() {
    }

    public String getNumber() {
        return number;
    }

    public String getScope() {
        return scope;
    }

    public void setId(String string) {
        this.id = string;
    }

    public void setName(String string) {
        this.name = string;
    }

    public void setPid(String string) {
        this.pid = string;
    }

    public void setNumber(String num) {
        this.number = num;
    }

    public String getName() {
        return name;
    }

    public void setScope(String string) {
        this.scope = string;
    }

    public String getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }
}
