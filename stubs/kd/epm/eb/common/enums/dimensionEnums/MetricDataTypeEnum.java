// Stand-in, not the real class: only what this project calls; getIndex gives the declaration order as text (stand-in
// values), getByIndex the type of an index; CURRENCY, RATE and NONMONETARY are numbers, DATE a date.
package kd.epm.eb.common.enums.dimensionEnums;

public enum MetricDataTypeEnum {
    ENUM, CURRENCY, RATE, TEXT, DATE, NONMONETARY;

    public static boolean isNumber(Object index) {
        MetricDataTypeEnum type = getByIndex(index);
        return type == CURRENCY || type == RATE || type == NONMONETARY;
    }

    public static boolean isDate(Object index) {
        return getByIndex(index) == DATE;
    }

    public static MetricDataTypeEnum getByIndex(Object string) {
        for (MetricDataTypeEnum type : values()) {
            if (type.getIndex().equals(String.valueOf(string))) {
                return type;
            }
        }
        return null;
    }

    public String getIndex() {
        return String.valueOf(ordinal()); // stand-in value: the declaration order
    }
}
