// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class OptionPojo {

    public OptionPojo() {
    }

    public OptionPojo setLabelString(Object name) {
        return this;
    }

    public OptionPojo setValueString(Object number) {
        return this;
    }
}
