// Stand-in, not the real class: only what this project calls; converts the value, the default (or 0/false/null) when null or not convertible.
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;
import java.util.Date;

public class Convert {

    public static long toLong(Object modelId) {
        return toLong(modelId, 0L);
    }

    public static Long toLong(Object customParam, long value) {
        if (customParam instanceof Number) {
            return ((Number) customParam).longValue();
        }
        BigDecimal number = toBigDecimal(customParam);
        return number == null ? value : number.longValue();
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    public static boolean toBool(Object sorttype, boolean defaultValue) {
        if (sorttype instanceof Boolean) {
            return (Boolean) sorttype;
        }
        String text = toStr(sorttype);
        if (text == null || text.trim().isEmpty()) {
            return defaultValue;
        }
        text = text.trim();
        if ("true".equalsIgnoreCase(text) || "1".equals(text)) {
            return true;
        }
        return "false".equalsIgnoreCase(text) || "0".equals(text) ? false : defaultValue;
    }

    public static boolean toBool(Object value, Boolean defaultValue) {
        return toBool(value, defaultValue != null && defaultValue);
    }

    public static int toInt(Object newValue, int value) {
        return toLong(newValue, value).intValue();
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        BigDecimal time = toBigDecimal(value);
        return time == null ? null : new Date(time.longValue());
    }

    public static Boolean toBool(Object showEmptyJson) {
        return toBool(showEmptyJson, false);
    }

    public static Object toLongArray(Object allValOfOneProp) {
        if (allValOfOneProp == null) {
            return null;
        }
        if (allValOfOneProp instanceof java.util.Collection) {
            return ((java.util.Collection<?>) allValOfOneProp).stream().map(Convert::toLong).toArray(Long[]::new);
        }
        Long[] ids = new Long[java.lang.reflect.Array.getLength(allValOfOneProp)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = toLong(java.lang.reflect.Array.get(allValOfOneProp, i));
        }
        return ids;
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = toStr(value);
        try {
            return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String toStr(Object defaultAlternative, Object index) {
        return defaultAlternative == null ? toStr(index) : defaultAlternative.toString();
    }

    public static String toStr(Object levelNum) {
        return levelNum == null ? null : levelNum.toString();
    }
}
