// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.compress;

public class NewGzipUtils {

    public static Object unCompress(String cacheData) {
        return null;
    }

    public static String compress(Object object) {
        return null;
    }
}
