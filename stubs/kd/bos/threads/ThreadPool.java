// Stand-in, not the real class: only what this project calls; a task given to the pool runs at once, in the caller's thread.
package kd.bos.threads;

import java.util.concurrent.Future;
import java.util.function.Supplier;

public class ThreadPool {

    public Object execute(Runnable runnable, Object requestContext) {
        runnable.run();
        return null;
    }

    public void execute(Runnable runnable) {
        runnable.run();
    }

    public <T> Future<T> submit(Supplier<T> supplier) {
        return java.util.concurrent.CompletableFuture.completedFuture(supplier.get());
    }

    public Future<?> submit(Object reportExportConsumer) {
        ((Runnable) reportExportConsumer).run();
        return java.util.concurrent.CompletableFuture.completedFuture(null);
    }

}
