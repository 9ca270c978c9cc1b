// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EBThreadPoolExecutor {

    public EBThreadPoolExecutor() {
    }

    public EBThreadPoolExecutor(int value, int value2, long value3, TimeUnit timeUnit, LinkedBlockingQueue linkedBlockingQueue) {
    }

    public static void executeOnce(Runnable runnable, String string) {
    }
}
