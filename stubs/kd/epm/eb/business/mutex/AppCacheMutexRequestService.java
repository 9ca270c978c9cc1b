// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.mutex;

public class AppCacheMutexRequestService {

    public AppCacheMutexRequestService() {
    }

    public void releaseMutexLock(String mutexKey, boolean flag) {
    }
}
