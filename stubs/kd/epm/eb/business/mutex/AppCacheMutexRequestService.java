// Stand-in, not the real class: only what this project calls, with plain defaults; the report locks are kept in memory: a
// key is locked by the first holder that requests it until it is released.
package kd.epm.eb.business.mutex;

public class AppCacheMutexRequestService {

    public AppCacheMutexRequestService() {
    }

    private static final java.util.Map<String, String> LOCKS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether the holder has the key's lock: it gets it when no one else holds it. */
    public boolean requestMutexLock(String mutexKey, String holder) {
        return mutexKey == null || holder.equals(LOCKS.computeIfAbsent(mutexKey, k -> holder));
    }

    public void releaseMutexLock(String mutexKey, boolean flag) {
        if (mutexKey != null) {
            LOCKS.remove(mutexKey);
        }
    }
}
