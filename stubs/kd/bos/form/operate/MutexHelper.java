// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.operate;

public class MutexHelper {

    public static void release(Object string, String string2, Object dimensionId) {
    }

    public static boolean require(String string, Object object, String string2, StringBuilder stringBuilder) {
        return false;
    }
}
