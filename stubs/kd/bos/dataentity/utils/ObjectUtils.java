// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    public static boolean isEmpty(Object mainPageView) {
        return false;
    }
}
