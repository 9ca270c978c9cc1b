// Stand-in, not the real class: only what this project calls. A constant's key is its status label's key (lab_<name in lower
// case>, as the callers' label keys fix it); its number is chosen (nothing fixes it): its name in lower case, as BgTaskStateEnum
// numbers the report process states (so READONLY and INCOMPLETE meet those states); getMessage gives the count alone (no caller
// gives a label text).
package kd.epm.eb.common.enums;

public enum ReportQueryStatusEnum {
    OVERDUE, ALL, NOTPREPARED, PREPARED, SUBMITTED, CHECKED, READONLY, INCOMPLETE;

    public static Object getMessage(String labKey, int value) {
        return String.valueOf(value);
    }

    public static ReportQueryStatusEnum getEnumByKey(String labKey) {
        for (ReportQueryStatusEnum e : values()) {
            if (("lab_" + e.getNumber()).equals(labKey)) {
                return e;
            }
        }
        return null;
    }

    public String getNumber() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public static Object getMessage(String labKey, Integer count) {
        return String.valueOf(count);
    }

    public static String getKeyByNumber(String reportState) {
        for (ReportQueryStatusEnum e : values()) {
            if (e.getNumber().equals(reportState)) {
                return "lab_" + e.getNumber();
            }
        }
        return null;
    }

    public static String getNumberByKey(String labKey) {
        ReportQueryStatusEnum e = getEnumByKey(labKey);
        return e == null ? null : e.getNumber();
    }
}
