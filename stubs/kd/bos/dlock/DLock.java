// Stand-in, not the real class: a lock by key within this one process (the runner runs one request at a time,
// so a lock is free unless this process holds it, or a store record dlock|key=<key>|desc=<holder>|createtime=<date> says that
// an earlier request took it); createReentrant(key, desc) keeps the holder's description, which getLockInfo gives back.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private static final java.util.Map<String, DLockInfo> INFO = new ConcurrentHashMap<>();

    private final String key;
    private String desc;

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
            if (locked && desc != null) {
                INFO.put(key, new DLockInfo(desc, new java.util.Date()));
            }
        }
        return locked;
    }

    public void unlock() {
        if (locked) {
            HELD.remove(key);
            INFO.remove(key);
            locked = false;
        }
    }

    public DLock fastMode() {
        return this;
    }

    public static DLock create(Object string) {
        return new DLock(String.valueOf(string));
    }

    /**
     * The wait time is ignored here, so this answers at once, where the real lock waits up to that
     * time for a held key.
     */
    public boolean tryLock(long lockTryTime) {
        return tryLock();
    }

    public boolean tryLock(int value) {
        return tryLock();
    }

    public static DLockInfo getLockInfo(String lockKey) {
        if (INFO.containsKey(lockKey)) {
            return INFO.get(lockKey);
        }
        for (kd.bos.dataentity.entity.DynamicObject lock : kd.bos.runner.Store.find("dlock", new kd.bos.orm.query.QFilter("key", "=", lockKey), null, 1)) {
            return new DLockInfo(lock.getString("desc"), lock.getDate("createtime"));
        }
        return null;
    }

    public static void forceClear(String lockKey) {
        HELD.remove(lockKey);
        INFO.remove(lockKey);
        kd.bos.runner.Store.delete("dlock", new kd.bos.orm.query.QFilter("key", "=", lockKey));
    }

    public static void forceUnlock(String[] strings) {
        for (String key : strings) {
            forceClear(key);
        }
    }

    public static DLock createReentrant(String... strings) {
        if (strings.length == 2) { // the key and the holder's description
            DLock lock = new DLock(strings[0]);
            lock.desc = strings[1];
            return lock;
        }
        return new DLock(String.join(",", strings));
    }
}
