// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.spread.template;

public class TemplateMutexServiceHelper {

    public static void lock(Object id, Object modelId) {
    }

    public static void unlock(Long templateid, Object modelId) {
    }

    public static void checkApplytemplateIsLock(Long templateId, Long modelid) {
    }

    public static void checkIsLock(Long id, Long modelid) {
    }

    public static void checkOtherIsLock(Object templateId, Object modelId) {
    }
}
