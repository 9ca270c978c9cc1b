// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isNotNull(Object pageCacheId) {
        return false;
    }
}
