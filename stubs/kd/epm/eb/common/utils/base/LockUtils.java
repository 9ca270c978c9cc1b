// Stand-in, not the real class: only what this project calls, with plain defaults; lock and lockWithTxHandle run
// the block at once (one user, no transaction).
package kd.epm.eb.common.utils.base;

import java.util.List;
import kd.epm.eb.common.pojo.MutexPojo;

import java.util.function.Supplier;

public class LockUtils {

    public static void lock(Object object, Runnable runnable) {
        runnable.run();
    }

    public static Object lock(Object object, Supplier supplier) {
        return supplier.get();
    }

    public static void forceUnlock(String string) {
    }

    public static void lockWithTxHandle(String string, Runnable runnable) {
        runnable.run();
    }

    public static List<String> getPrefixKeyStringList(String p0, List<Long> p1) {
        return null;
    }

    public static List<MutexPojo> setMutexList(List<MutexPojo> p0) {
        return p0;
    }

    public static List<MutexPojo> getMutexList(Object p0) {
        return null;
    }

    public static String getPrefixKeyString(String p0, String p1) {
        return null;
    }

    public static void removeMutexPojoList(String p0, Object p1) {
    }
}
