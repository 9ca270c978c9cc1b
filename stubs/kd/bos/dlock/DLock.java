// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.dlock;

public class DLock implements AutoCloseable {

    public void close() {
    }

    public boolean tryLock() {
        return false;
    }

    public void unlock() {
    }

    public DLock fastMode() {
        return null;
    }

    public static DLock create(Object string) {
        return null;
    }

    public boolean tryLock(long lockTryTime) {
        return false;
    }

    public boolean tryLock(int value) {
        return false;
    }

    public static DLockInfo getLockInfo(String lockKey) {
        return null;
    }

    public static void forceClear(String lockKey) {
    }

    public static void forceUnlock(String[] strings) {
    }

    public static DLock createReentrant(String... strings) {
        return null;
    }
}
