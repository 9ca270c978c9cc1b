// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.taskflow;

import kd.bos.form.IFormView;

public class TaskFlowLockHelper {

    public static void checkIsLock(Object templateId, Long modelId) {
    }

    public static boolean lock(Long id, Long modelId) {
        return false;
    }

    public static void checkIsLockInPage(Long id, Long modelId, IFormView view) {
    }

    public static void unlock(Long id, Long modelId) {
    }
}
