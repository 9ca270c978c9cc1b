package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;

public interface IRptMutexSupport {

    default void setEnable(boolean bool) {
    }

    default boolean isNeedMutexLock() {
        return false;
    }

    /**
     * The service that holds the report page locks; the lock key is kept in the page cache under
     * "eb_rpt_mutexkey".
     */
    default kd.epm.eb.business.mutex.AppCacheMutexRequestService getAppCacheMutexRequestService() {
        return new kd.epm.eb.business.mutex.AppCacheMutexRequestService();
    }

    default IFormView getView() {
        return null;
    }

    default void processMutex() {
    }
}
