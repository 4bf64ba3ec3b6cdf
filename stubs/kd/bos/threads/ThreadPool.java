// Stand-in for the host platform's thread pool (kd.bos.threads) on plain java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A named pool; each task runs with the request context of the thread that handed it in.
 */
public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }
}
