// Stand-in, not the real class: only what this project calls; the display options of a dimension column (the values of
// the column page's combo displayoption; the project names none, so they are known here by their value), getValue its value.
package kd.epm.eb.common.applytemplatecolumn;

public enum ShowOptionEnum {
    VALUE_0(0), VALUE_1(1);

    private final int value;

    ShowOptionEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
