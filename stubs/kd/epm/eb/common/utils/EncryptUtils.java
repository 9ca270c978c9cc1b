// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils;

public class EncryptUtils {

    public static Object aesDecrypt(Object object) {
        return null;
    }

    public static Object aesEncrypt(Object object) {
        return null;
    }
}
