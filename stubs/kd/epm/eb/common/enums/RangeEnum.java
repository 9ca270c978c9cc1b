// Stand-in, not the real class: only what this project calls, with plain defaults; getIndex is 10 for ONLY (the scope
// the project's own code writes for a single member) and steps of 10 in declaration order for the others (stand-in values),
// getRangeByVal finds the constant of an index, getName and getNumber give the constant's name (getRangeByName and
// getRangeByNumber find it), getIndStr the index as text.
package kd.epm.eb.common.enums;

public enum RangeEnum {
    ONLY, DIRECTSUB_EXCLUDE, ALL, ALL_DETAIL, DIRECTSUB, ALL_DETAIL_INCLUDE, ALL_NOTDETAIL, LEVEL_EXCLUDE, LEVEL, PEERS_EXCLUDE, PEERS, ALL_EXCLUDE, ANCESTOR;

    public int getIndex() {
        return (ordinal() + 1) * 10;
    }

    public String getName() {
        return name();
    }

    public String getNumber() {
        return name();
    }

    public static RangeEnum getRangeByName(Object longNumber) {
        for (RangeEnum e : values()) {
            if (e.getName().equals(String.valueOf(longNumber))) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByNumber(String rangeNumber) {
        for (RangeEnum e : values()) {
            if (e.getNumber().equals(rangeNumber)) {
                return e;
            }
        }
        return null;
    }

    public static RangeEnum getRangeByVal(Object value) {
        for (RangeEnum e : values()) {
            if (value != null && String.valueOf(e.getIndex()).equals(value.toString())) {
                return e;
            }
        }
        return null;
    }

    public String getIndStr() {
        return String.valueOf(getIndex());
    }

    public static class ALL_EXCLUDE {
    }

    public static class ALL {
    }
}
