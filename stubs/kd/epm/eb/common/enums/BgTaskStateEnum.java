// Stand-in, not the real class: only what this project calls, with plain defaults; a state's number is its name in
// lower case, getEnumByNumber finds the constant of a number; a state's name is the constant's name (no texts here).
package kd.epm.eb.common.enums;

public enum BgTaskStateEnum {
    INCOMPLETE, UNPREPARED, UNSTARTED, TEMPSAVE, READONLY, UNDERWAY, COMPLETED, UNREAD, REPORT_LINK_READONLY;

    public String getNumber() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public String getName() {
        return name();
    }

    public static BgTaskStateEnum getEnumByNumber(String statusNum) {
        for (BgTaskStateEnum e : values()) {
            if (e.getNumber().equals(statusNum)) {
                return e;
            }
        }
        return null;
    }

    public boolean isShow() {
        return false;
    }

    public static String getNameByNumber(String statusNumber) {
        BgTaskStateEnum state = getEnumByNumber(statusNumber);
        return state == null ? null : state.getName();
    }

    public static String getColorByNumber(String statusNumber) {
        return null;
    }

    public String getColor() {
        return null;
    }
}
