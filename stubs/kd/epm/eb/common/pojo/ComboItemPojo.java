// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.pojo;

public class ComboItemPojo {

    public ComboItemPojo() {
    }

    public ComboItemPojo setNameString(Object name) {
        return this;
    }

    public ComboItemPojo setValueString(Object number) {
        return this;
    }
}
