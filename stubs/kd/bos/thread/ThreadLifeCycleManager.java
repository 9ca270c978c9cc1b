// Stand-in, not the real class: only what this project calls, with plain defaults; wrapExecutorService gives the pool itself.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadLifeCycleManager {

    public static ExecutorService wrapExecutorService(ThreadPoolExecutor poolExecutor) {
        return poolExecutor;
    }
}
