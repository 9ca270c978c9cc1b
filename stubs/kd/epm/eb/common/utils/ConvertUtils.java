// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.util.Date;

public class ConvertUtils {

    public static Object formatDouble(double plan, int value) {
        return null;
    }

    public static Long toLong(Object taskProcessId) {
        return null;
    }

    public static Date from(String string) {
        return null;
    }

    public static Date toDate(Object value) {
        return null;
    }

    public static BigDecimal toDecimal(Object string) {
        return null;
    }

    public static Object convertToOADate(Object object) {
        return null;
    }
}
