// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex gives the declaration
// order as text (stand-in values).
package kd.epm.eb.common.enums.dimensionEnums;

public enum MetricDataTypeEnum {
    ENUM, CURRENCY, RATE, TEXT, DATE, NONMONETARY;

    public static boolean isNumber(Object index) {
        return false;
    }

    public static boolean isDate(Object index) {
        return false;
    }

    public static MetricDataTypeEnum getByIndex(Object string) {
        return null;
    }

    public String getIndex() {
        return String.valueOf(ordinal()); // stand-in value: the declaration order
    }
}
