// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.base;

import java.util.function.Supplier;

public class LockUtils {

    public static void lock(Object object, Runnable runnable) {
    }

    public static Object lock(Object object, Supplier supplier) {
        return null;
    }

    public static void forceUnlock(String string) {
    }

    public static void lockWithTxHandle(String string, Runnable runnable) {
    }
}
