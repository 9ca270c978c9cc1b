// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.util.Date;
import java.util.Map;

public class DateTimeUtils {

    public static String formatFromStr(Object string) {
        return null;
    }

    public static Date getDayStartTime(String string) {
        return null;
    }

    public static Date getDayEndTime(String string) {
        return null;
    }

    public static Map getTodayTime() {
        return null;
    }

    public static Map getThisWeekTime() {
        return null;
    }

    public static Map getThisMonthTime() {
        return null;
    }

    public static Map getLastMonthTime() {
        return null;
    }

    public static Map<String, Date> getLastThreeMonthTime() {
        return null;
    }

    public static Object format(Object object) {
        return null;
    }

    public static Object parse(Date bizTime) {
        return null;
    }

    public static Date parseToDate(String cellValue, boolean flag) {
        return null;
    }

    public static Date parseToDate(Object time) {
        return null;
    }

    public static Map<String, Date> getThisQuarter() {
        return null;
    }

    public static Map<String, Date> getThisYear() {
        return null;
    }
}
