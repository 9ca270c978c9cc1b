package kd.epm.eb.formplugin.task.command;

import kd.bos.form.IFormView;

public interface IRptMutexSupport {

    default void setEnable(boolean bool) {
    }

    /**
     * Locking is off by default. An implementation that turns it on must also give getView and
     * getMutexKey, or processMutex cannot run.
     */
    default boolean isNeedMutexLock() {
        return false;
    }

    /**
     * The service that holds the report page locks; the lock key is kept in the page cache under
     * "eb_rpt_mutexkey".
     */
    default kd.epm.eb.business.mutex.AppCacheMutexRequestService getAppCacheMutexRequestService() {
        // Every call makes a new service object; the lock itself is found by its key.
        return new kd.epm.eb.business.mutex.AppCacheMutexRequestService();
    }

    default IFormView getView() {
        return null;
    }

    /** The key of the report page's lock (organisation, template, version, data type, period). */
    default String getMutexKey() {
        return null;
    }

    /**
     * Takes the report's lock for this page when the page locks: the key is kept under
     * "eb_rpt_mutexkey" for the release, and the page stays editable only while it holds the lock.
     */
    default void processMutex() {
        if (!isNeedMutexLock()) {
            return;
        }
        String mutexKey = getMutexKey();
        // The key is cached before the request, so a release can find it even when the lock was
        // not granted.
        getView().getPageCache().put("eb_rpt_mutexkey", mutexKey);
        setEnable(getAppCacheMutexRequestService().requestMutexLock(mutexKey, getView().getPageId()));
    }
}
