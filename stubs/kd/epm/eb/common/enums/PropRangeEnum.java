// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum PropRangeEnum {
    PROP_DETAIL, PROP_NOT_DETAIL, PROP_ALL;

    public static PropRangeEnum getRangeByName(String value) {
        return null;
    }

    public int getIndex() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public static PropRangeEnum getRangeByVal(Object object) {
        return null;
    }
}
