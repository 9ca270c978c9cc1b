// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.spread.util;

public class GZIPUtils {

    public static byte[] compress(String serializationOrg) {
        return null;
    }

    public static Object zipAndBase64(Object object) {
        return null;
    }

    public static String uncompressToString(byte[] bytes) {
        return null;
    }

    public static byte[] uncompress(byte[] object) {
        return null;
    }
}
