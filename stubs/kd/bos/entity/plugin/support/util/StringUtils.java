// Stand-in, not the real class: only what this project calls, with plain defaults; the empty/blank/equals tests work.
package kd.bos.entity.plugin.support.util;

public class StringUtils {

    public static boolean isEmpty(String dimensionNumber) {
        return dimensionNumber == null || String.valueOf(dimensionNumber).isEmpty();
    }
}
