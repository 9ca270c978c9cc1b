// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum DataUnitEnum {
    YUAN, THOUSAND, TENTHOUSAND, MILLIONS, BILLIONS;

    public String getValue() {
        return null;
    }

    public static DataUnitEnum getEnumByIndex(Object object) {
        return null;
    }

    public String getName() {
        return null;
    }

    public int getIndex() {
        return 0;
    }

    public String getNumber() {
        return null;
    }

    public static String getIndexByNumber(Object unitName) {
        return null;
    }
}
