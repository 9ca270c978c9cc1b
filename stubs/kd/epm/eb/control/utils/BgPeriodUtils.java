// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.control.utils;

import java.util.Date;

public class BgPeriodUtils {

    public static Date[] getPeriodOnMonth() {
        return null;
    }

    public static String getPeriodYear(Object currentlyYear) {
        return null;
    }

    public static String getPeriodMonth(int i) {
        return null;
    }

    public static String getBgPeriodHalfYear(int cYear, int i) {
        return null;
    }

    public static String getBgPeriodQuarter(int cYear, int i) {
        return null;
    }

    public static String getBgPeriodMonth(Object cYear, Object i) {
        return null;
    }
}
