package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;

public interface IRptMutexSupport {

    default void setEnable(boolean bool) {
    }

    default boolean isNeedMutexLock() {
        return false;
    }

    default kd.epm.eb.business.mutex.AppCacheMutexRequestService getAppCacheMutexRequestService() {
        return null;
    }

    default IFormView getView() {
        return null;
    }

    default void processMutex() {
    }
}
