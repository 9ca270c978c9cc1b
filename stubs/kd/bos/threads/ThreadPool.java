// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.threads;

import java.util.concurrent.Future;
import java.util.function.Supplier;

public class ThreadPool {

    public Object execute(Runnable runnable, Object object) {
        return null;
    }

    public void execute(Runnable runnable) {
    }

    public <T> Future<T> submit(Supplier<T> supplier) {
        return null;
    }

    public Future<?> submit(Object reportExportConsumer) {
        return null;
    }

}
