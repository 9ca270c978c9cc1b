// Stand-in, not the real class: only what this project calls, with plain defaults; a constant's value is the number in
// its name (VALUE_50 is 50), getRangeByVal finds the constant of a value, getName gives the constant's name.
package kd.epm.eb.common.ebcommon.common.enums;

public enum RangeEnum {
    VALUE_10, VALUE_40, VALUE_50;

    public int getValue() {
        return Integer.parseInt(name().substring("VALUE_".length()));
    }

    public String getName() {
        return name();
    }

    public static RangeEnum getRangeByVal(Object value) {
        for (RangeEnum range : values()) {
            if (value != null && String.valueOf(range.getValue()).equals(value.toString())) {
                return range;
            }
        }
        return null;
    }
}
