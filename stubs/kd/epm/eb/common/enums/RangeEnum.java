// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum RangeEnum {
    ONLY, DIRECTSUB_EXCLUDE, ALL, ALL_DETAIL, DIRECTSUB, ALL_DETAIL_INCLUDE, ALL_NOTDETAIL, LEVEL_EXCLUDE, LEVEL, PEERS_EXCLUDE, PEERS, ALL_EXCLUDE, ANCESTOR;

    public int getIndex() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public static RangeEnum getRangeByName(Object longNumber) {
        return null;
    }

    public static RangeEnum getRangeByNumber(String rangeNumber) {
        return null;
    }

    public static RangeEnum getRangeByVal(Object value) {
        return null;
    }

    public String getIndStr() {
        return null;
    }

    public static class ALL_EXCLUDE {
    }

    public static class ALL {
    }
}
