// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class GlobalIdUtil {

    public static long genGlobalLongId() {
        return 0L;
    }

    public static long[] genGlobalLongIds(Object object) {
        return null;
    }

    public static String genStringId() {
        return null;
    }
}
