// Stand-in, not the real class: only what this project calls; getValue gives a dimension setting's panel as the callers compare it (panel1 hidden,
// panel3 row, panel4 column dimensions), getNumber the part of a panel's control keys they compare (main_row_customize1, _rank_, _hid_, hid7).
package kd.epm.eb.common.applyTemplate;

public enum TempDimConfigType {
    HIDEDIM, ROWDIM, COLDIM;

    public Object getValue() {
        return this == ROWDIM ? "panel3" : this == COLDIM ? "panel4" : "panel1";
    }

    public String getNumber() {
        return this == ROWDIM ? "row" : this == COLDIM ? "rank" : "hid";
    }

    public static TempDimConfigType getDimFlexTypeByNumber(String number) {
        for (TempDimConfigType type : values()) {
            if (type.getNumber().equals(number)) {
                return type;
            }
        }
        return null;
    }

    public static TempDimConfigType getDimFlexTypeByPanel(String panel) {
        for (TempDimConfigType type : values()) {
            if (type.getValue().equals(panel)) {
                return type;
            }
        }
        return null;
    }
}
