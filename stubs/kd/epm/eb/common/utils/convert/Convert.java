// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.convert;

import java.math.BigDecimal;
import java.util.Date;

public class Convert {

    public static long toLong(Object modelId) {
        return 0L;
    }

    public static Long toLong(Object customParam, long value) {
        return null;
    }

    public static int toInt(Object object) {
        return 0;
    }

    public static boolean toBool(Object sorttype, boolean flag) {
        return false;
    }

    public static boolean toBool(Object object, Boolean booleanValue) {
        return false;
    }

    public static int toInt(Object newValue, int value) {
        return 0;
    }

    public static Date toDate(Object object) {
        return null;
    }

    public static Boolean toBool(Object showEmptyJson) {
        return null;
    }

    public static Object toLongArray(Object allValOfOneProp) {
        return null;
    }

    public static BigDecimal toBigDecimal(Object object) {
        return null;
    }

    public static String toStr(Object defaultAlternative, Object index) {
        return null;
    }

    public static String toStr(Object levelNum) {
        return null;
    }
}
