// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex is "10" for ONLY and steps of 10
// in declaration order for the others (stand-in values, as RangeEnum's).
package kd.epm.eb.common.enums;

public enum RangeMappingEnum {
    ONLY, ALL_EXCLUDE;

    public String getName() {
        return null;
    }

    public static RangeMappingEnum getRangeByVal(Object string) {
        return null;
    }

    public static RangeMappingEnum getRangeByName(String rangeStr) {
        return null;
    }

    public String getIndStr() {
        return null;
    }

    public String getIndex() {
        return String.valueOf((ordinal() + 1) * 10);
    }
}
