// Stand-in, not the real class: only what this project calls; the number and the name are the constant's name (no texts here), the
// index the position; the monthly cumulative types are MONTH_ADDUP, MONTH_QUARTER_ADDUP and MONTH_HALFYEAR_ADDUP.
package kd.epm.eb.common.enums;

public enum BgControlSettingTypeEnum {
    MONTH, QUARTER, HALFYEAR, MONTH_BY_YEAR_CURR_GROSS, YEAR, MONTH_ADDUP, QUARTER_ADDUP, MONTH_QUARTER_ADDUP, MONTH_HALFYEAR_ADDUP, HALFYEAR_ADDUP, QUARTER_HALFYEAR_ADDUP;

    public static boolean isMonthAddUp(String controlType) {
        return controlType != null && controlType.startsWith("MONTH_") && controlType.endsWith("_ADDUP");
    }

    public String getNumber() {
        return name();
    }

    public String getName() {
        return name();
    }

    public int getIndex() {
        return ordinal();
    }
}
