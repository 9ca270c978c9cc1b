// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum BgTaskStateEnum {
    INCOMPLETE, UNPREPARED, UNSTARTED, TEMPSAVE, READONLY, UNDERWAY, COMPLETED, UNREAD, REPORT_LINK_READONLY;

    public String getNumber() {
        return null;
    }

    public String getName() {
        return null;
    }

    public static BgTaskStateEnum getEnumByNumber(String statusNum) {
        return null;
    }

    public boolean isShow() {
        return false;
    }

    public static String getNameByNumber(String statusNumber) {
        return null;
    }

    public static String getColorByNumber(String statusNumber) {
        return null;
    }

    public String getColor() {
        return null;
    }
}
