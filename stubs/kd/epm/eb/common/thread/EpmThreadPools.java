// Stand-in, not the real class: only what this project calls, with plain defaults; the import pool and the rule case
// pool and the export pools are the stand-in pool (a task submitted runs at once); execute runs the task at once on the caller's thread.
package kd.epm.eb.common.thread;

import kd.bos.threads.ThreadPool;

public enum EpmThreadPools {
    EXEC_LONGTIME_POOL, RULE_EXECUTION_POOL, RULE_HANDLE_POOL;

    public static ThreadPool importDataThreadPool = new ThreadPool();

    public static ThreadPool exportConsumerThreadPool = new ThreadPool();

    public static ThreadPool exportConsumerExecuteThreadPool = new ThreadPool();

    public static ThreadPool CommPools = new ThreadPool();

    public static ThreadPool ruleCaseExecConsumerThreadPool = new ThreadPool();

    public void execute(Runnable runnable) {
        runnable.run();
    }

    public static class CommPools {
    }
}
