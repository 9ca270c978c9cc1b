// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebSpread.util;

public class GZIPUtils {

    public static Object uncompress(Object object) {
        return null;
    }

    public static byte[] compress(String sb) {
        return null;
    }
}
