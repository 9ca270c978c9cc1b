// Stand-in, not the real class: only what this project calls; a data column has index 0 (the scheme's default column type),
// a custom (expression) column 1.
package kd.epm.eb.olap.enums;

public enum DataRowEnum {
    CUSTOM, DATA;

    public int getIndex() {
        return this == DATA ? 0 : 1;
    }

    public static DataRowEnum valueOf(int index) {
        for (DataRowEnum type : values()) {
            if (type.getIndex() == index) {
                return type;
            }
        }
        return null;
    }
}
