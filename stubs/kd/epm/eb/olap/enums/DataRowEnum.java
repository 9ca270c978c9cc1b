// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.olap.enums;

public enum DataRowEnum {
    CUSTOM, DATA;

    public int getIndex() {
        return 0;
    }

    public static DataRowEnum valueOf(int index) {
        return null;
    }
}
