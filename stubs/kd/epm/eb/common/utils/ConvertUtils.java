// Stand-in, not the real class: toLong and toDecimal convert (toDecimal: null for a text that is no number); the rest are plain defaults.
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.util.Date;

public class ConvertUtils {

    public static Object formatDouble(double plan, int value) {
        return null;
    }

    public static Long toLong(Object taskProcessId) {
        if (taskProcessId instanceof Number) {
            return ((Number) taskProcessId).longValue();
        }
        return taskProcessId == null || taskProcessId.toString().trim().isEmpty() ? 0L : Long.valueOf(taskProcessId.toString().trim());
    }

    public static Date from(String string) {
        return null;
    }

    public static Date toDate(Object value) {
        return null;
    }

    public static BigDecimal toDecimal(Object string) {
        if (string instanceof BigDecimal) {
            return (BigDecimal) string;
        }
        try {
            return string == null || string.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(string.toString().trim());
        } catch (NumberFormatException e) { // not a number
            return null;
        }
    }

    public static Object convertToOADate(Object object) {
        return null;
    }
}
