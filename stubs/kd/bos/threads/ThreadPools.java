// Stand-in, not the real class: only what this project calls, with plain defaults; executeOnce(name, runnable) runs the
// work at once in the calling thread (the runner has one user and no pool); newCachedThreadPool gives a pool that does so too.
package kd.bos.threads;

import kd.bos.schedule.form.BackgroundTaskSubscriber;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String threadname, Thread thread) {
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreThread, int maxThread) {
        return new ThreadPool();
    }

    public static void executeOnce(String taskName, BackgroundTaskSubscriber subscriber) {
    }

    public static void executeOnce(String taskName, Runnable runnable) {
        runnable.run();
    }

    /**
     * The runnable never runs here, unlike the platform.
     */
    public static void executeOnceIncludeRequestContext(String simpleName, Runnable runnable) {
    }
}
