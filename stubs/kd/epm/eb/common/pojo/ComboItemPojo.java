// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class ComboItemPojo {

    private String nameString;
    private String valueString;

    public ComboItemPojo() {
    }

    public ComboItemPojo setNameString(String name) {
        this.nameString = name;
        return this;
    }

    public ComboItemPojo setValueString(String number) {
        this.valueString = number;
        return this;
    }
    public String getNameString() {
        return nameString;
    }

    public String getValueString() {
        return valueString;
    }

}
