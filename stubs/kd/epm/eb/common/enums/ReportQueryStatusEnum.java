// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.enums;

public enum ReportQueryStatusEnum {
    OVERDUE, ALL, NOTPREPARED, PREPARED, SUBMITTED, CHECKED, READONLY, INCOMPLETE;

    public static Object getMessage(String labKey, int value) {
        return null;
    }

    public static ReportQueryStatusEnum getEnumByKey(String labKey) {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public static Object getMessage(String labKey, Integer integer) {
        return null;
    }

    public static String getKeyByNumber(String reportState) {
        return null;
    }

    public static String getNumberByKey(String labKey) {
        return null;
    }
}
