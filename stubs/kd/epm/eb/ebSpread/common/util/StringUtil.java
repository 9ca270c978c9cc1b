// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebSpread.common.util;

public class StringUtil {

    public static boolean equals(Object object, Object object2) {
        return false;
    }

    public static boolean isEmptyString(Object string) {
        return false;
    }
}
