// Stand-in, not the real class: only what this project calls, with plain defaults; lock and lockWithTxHandle run
// the block at once (one user, no transaction).
package kd.epm.eb.common.utils.base;

import java.util.List;
import kd.epm.eb.common.pojo.MutexPojo;

import java.util.function.Supplier;

public class LockUtils {

    public static void lock(Object key, Runnable action) {
        action.run();
    }

    public static Object lock(Object key, Supplier action) {
        return action.get();
    }

    public static void forceUnlock(String key) {
    }

    public static void lockWithTxHandle(String key, Runnable action) {
        action.run();
    }

    public static List<String> getPrefixKeyStringList(String prefix, List<Long> idLongList) {
        return null;
    }

    public static List<MutexPojo> setMutexList(List<MutexPojo> mutexPojoList) {
        return mutexPojoList;
    }

    public static List<MutexPojo> getMutexList(Object keyStringList) {
        return null;
    }

    public static String getPrefixKeyString(String prefix, String keyString) {
        return null;
    }

    public static void removeMutexPojoList(String modelIdString, Object keyStringList) {
    }
}
