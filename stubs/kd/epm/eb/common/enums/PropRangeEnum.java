// Stand-in, not the real class: only what this project calls, with plain defaults; as RangeEnum's, getIndex is steps of 10 in
// declaration order (stand-in values), getRangeByVal finds the constant of an index, getName gives the constant's name
// (getRangeByName finds it).
package kd.epm.eb.common.enums;

public enum PropRangeEnum {
    PROP_DETAIL, PROP_NOT_DETAIL, PROP_ALL;

    public static PropRangeEnum getRangeByName(String value) {
        for (PropRangeEnum e : values()) {
            if (e.getName().equals(value)) {
                return e;
            }
        }
        return null;
    }

    public int getIndex() {
        return (ordinal() + 1) * 10;
    }

    public String getName() {
        return name();
    }

    public static PropRangeEnum getRangeByVal(Object value) {
        for (PropRangeEnum e : values()) {
            if (value != null && String.valueOf(e.getIndex()).equals(value.toString())) {
                return e;
            }
        }
        return null;
    }
}
