// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.sql.util;

import java.util.Date;

public class DateTimeUtils {

    public static Date parseDate(Object object, String string) throws java.text.ParseException {
        return null;
    }

    public static Date addMinute(Date dateStart, long value) {
        return null;
    }

    public static Object format(Object date) {
        return null;
    }

    public static String format(Object modifyDate, String string) {
        return null;
    }

    public static boolean dayBefore(Date parse, Date startdate) {
        return false;
    }

    public static boolean dayEquals(Date startdate, Date parse) {
        return false;
    }

    public static Date parseDate(String... createDates) throws java.text.ParseException {
        return null;
    }
}
