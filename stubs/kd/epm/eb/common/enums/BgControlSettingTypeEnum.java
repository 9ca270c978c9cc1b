// Stand-in, not the real class: only what this project calls, with plain defaults; the number is the name, the index the position.
package kd.epm.eb.common.enums;

public enum BgControlSettingTypeEnum {
    MONTH, QUARTER, HALFYEAR, MONTH_BY_YEAR_CURR_GROSS, YEAR, MONTH_ADDUP, QUARTER_ADDUP, MONTH_QUARTER_ADDUP, MONTH_HALFYEAR_ADDUP, HALFYEAR_ADDUP, QUARTER_HALFYEAR_ADDUP;

    public static boolean isMonthAddUp(String controlType) {
        return false;
    }

    public String getNumber() {
        return name();
    }

    public String getName() {
        return null;
    }

    public int getIndex() {
        return ordinal();
    }
}
