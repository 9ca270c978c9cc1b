// Stand-in, not the real class: toLong and toDecimal convert (toDecimal: null for a text that is no number); formatDouble rounds
// half up to the digits, from/toDate read a date (null for a text that is none), convertToOADate gives a date's OLE automation number.
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.util.Date;

public class ConvertUtils {

    public static Object formatDouble(double plan, int value) {
        return BigDecimal.valueOf(plan).setScale(value, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    public static Long toLong(Object taskProcessId) {
        if (taskProcessId instanceof Number) {
            return ((Number) taskProcessId).longValue();
        }
        return taskProcessId == null || taskProcessId.toString().trim().isEmpty() ? 0L : Long.valueOf(taskProcessId.toString().trim());
    }

    public static Date from(String text) {
        return DateTimeUtils.read(text);
    }

    public static Date toDate(Object value) {
        return value instanceof Date || value instanceof String ? DateTimeUtils.read(value) : null;
    }

    public static BigDecimal toDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) { // not a number
            return null;
        }
    }

    public static Object convertToOADate(Object date) { // days since 1899-12-30, in local time
        return date instanceof Date ? (((Date) date).getTime() + java.util.TimeZone.getDefault().getOffset(((Date) date).getTime())) / 86400000d + 25569 : null;
    }
}
