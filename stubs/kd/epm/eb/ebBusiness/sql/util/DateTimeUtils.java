// Stand-in, not the real class: only what this project calls, with plain defaults; dayBefore and dayEquals compare the days of two dates; format(date) gives a date's text.
package kd.epm.eb.ebBusiness.sql.util;

import java.util.Date;

public class DateTimeUtils {

    public static Date parseDate(Object dateText, String pattern) throws java.text.ParseException {
        return null;
    }

    public static Date addMinute(Date dateStart, long value) {
        return null;
    }

    /** A date as its text, yyyy-MM-dd HH:mm:ss (null: null). */
    public static Object format(Object date) {
        return date instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) date) : null;
    }

    public static String format(Object modifyDate, String pattern) {
        return null;
    }

    /** Whether the first date's day is before the second's. */
    public static boolean dayBefore(Date parse, Date startdate) {
        return day(parse).isBefore(day(startdate));
    }

    private static java.time.LocalDate day(Date date) {
        return date.toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDate();
    }

    /** Whether both dates are on the same day. */
    public static boolean dayEquals(Date startdate, Date parse) {
        return day(startdate).equals(day(parse));
    }

    public static Date parseDate(String... createDates) throws java.text.ParseException {
        return null;
    }
}
