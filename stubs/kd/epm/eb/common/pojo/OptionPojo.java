// Stand-in, not the real class: only what this project calls, a plain data holder.
package kd.epm.eb.common.pojo;

public class OptionPojo {

    private String labelString;
    private String valueString;

    public OptionPojo() {
    }

    public OptionPojo setLabelString(String name) {
        this.labelString = name;
        return this;
    }

    public OptionPojo setValueString(String number) {
        this.valueString = number;
        return this;
    }
    public String getLabelString() {
        return labelString;
    }

    public String getValueString() {
        return valueString;
    }

}
