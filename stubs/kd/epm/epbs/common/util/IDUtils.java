// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.epbs.common.util;

public class IDUtils {

    public static Long toLong(Object customParam) {
        return null;
    }

    public static long toLong2(Object newValue) {
        return 0L;
    }

    public static boolean isNotNull(Object modelId) {
        return false;
    }

    public static boolean isNotEmptyLong(Long viewId) {
        return false;
    }
}
