// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.mutex;

import kd.epm.eb.common.MutexRecordObj;

public class MutexRecordHelper {

    public static Long addLock(String billType, String billNumber, String opType) {
        return null;
    }

    public static MutexRecordObj getLockRecord(String billType, String billNumber, String opType) {
        return null;
    }

    public static MutexRecordObj getLockRecord(Long lockId) {
        return null;
    }

    public static void removeLock(Long lockId) {
    }
}
