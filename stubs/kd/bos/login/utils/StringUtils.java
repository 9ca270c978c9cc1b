// Stand-in, not the real class: only what this project calls, with plain defaults; the empty/blank/equals tests work.
package kd.bos.login.utils;

public class StringUtils {

    public static boolean isNotNull(Object pageCacheId) {
        return pageCacheId != null && !String.valueOf(pageCacheId).trim().isEmpty();
    }
}
