// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.threads;

import kd.bos.schedule.form.BackgroundTaskSubscriber;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String threadname, Thread thread) {
    }

    public static ThreadPool newCachedThreadPool(String poolName, int coreThread, int maxThread) {
        return null;
    }

    public static void executeOnce(String string, BackgroundTaskSubscriber subscriber) {
    }

    public static void executeOnce(String string, Runnable runnable) {
    }

    public static void executeOnceIncludeRequestContext(String simpleName, Runnable runnable) {
    }
}
