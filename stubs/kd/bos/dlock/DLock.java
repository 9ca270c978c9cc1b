// Stand-in, not the real class: a lock by key within this one process (the runner runs one request at a time,
// so a lock is free unless this process holds it).
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;

    private boolean locked;

    private DLock(String key) {
        this.key = key;
    }

    public void close() {
        unlock();
    }

    public boolean tryLock() {
        if (!locked) {
            locked = HELD.add(key);
        }
        return locked;
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            locked = false;
        }
    }

    public DLock fastMode() {
        return this;
    }

    public static DLock create(Object string) {
        return new DLock(String.valueOf(string));
    }

    public boolean tryLock(long lockTryTime) {
        return tryLock();
    }

    public boolean tryLock(int value) {
        return tryLock();
    }

    public static DLockInfo getLockInfo(String lockKey) {
        return null;
    }

    public static void forceClear(String lockKey) {
        HELD.remove(lockKey);
    }

    public static void forceUnlock(String[] strings) {
        for (String key : strings) {
            HELD.remove(key);
        }
    }

    public static DLock createReentrant(String... strings) {
        return new DLock(String.join(",", strings));
    }
}
