// Stand-in, not the real class: only what this project calls, with plain defaults; the empty/blank/equals tests work.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String replace) {
        return replace == null || String.valueOf(replace).isEmpty();
    }
}
