// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String replace) {
        return false;
    }
}
