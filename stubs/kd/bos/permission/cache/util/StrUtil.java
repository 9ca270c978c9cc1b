// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.permission.cache.util;

public class StrUtil {

    public static Object uncompress(String entAppMapStr) {
        return null;
    }
}
