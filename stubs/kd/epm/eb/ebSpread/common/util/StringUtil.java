// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebSpread.common.util;

public class StringUtil {

    public static boolean equals(Object left, Object right) {
        return false;
    }

    public static boolean isEmptyString(Object value) {
        return false;
    }
}
