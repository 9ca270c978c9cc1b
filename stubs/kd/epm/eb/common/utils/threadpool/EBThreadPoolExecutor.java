// Stand-in, not the real class: only what this project calls, with plain defaults; execute and executeOnce run the work at once in the
// calling thread (as ThreadPools.executeOnce: the runner has one user and no pool).
package kd.epm.eb.common.utils.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EBThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor {

    public EBThreadPoolExecutor() {
        this(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    }

    public EBThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, LinkedBlockingQueue workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }


    /**
     * Runs the command in the caller's thread, unlike ThreadPoolExecutor's pool thread.
     */
    @Override
    public void execute(Runnable command) {
        command.run();
    }

    public static void executeOnce(Runnable task, String taskName) {
        task.run();
    }
}
