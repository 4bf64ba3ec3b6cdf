// Stand-in for the host platform's thread pools (kd.bos.threads) on plain java.util.concurrent.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Creates named pools of daemon threads (so a finished run can end the process); every task runs
 * with the request context of the thread that handed it in.
 */
public class ThreadPools {

    private static final Log LOGGER = LogFactory.getLog(ThreadPools.class);

    private static final Map<String, ThreadPool> NAMED_POOLS = new ConcurrentHashMap<>();

    private static final List<Thread> ONCE = new ArrayList<>();

    private ThreadPools() {
    }

    /**
     * Runs the task once on a new thread with the given name; a failure is logged.
     */
    public static void executeOnce(String name, Runnable task) {
        final Runnable wrapped = withContext(task);
        Thread thread = new Thread(() -> {
            try {
                wrapped.run();
            } catch (Throwable e) {
                LOGGER.error("thread " + name + " failed", e);
            } finally {
                synchronized (ONCE) {
                    ONCE.remove(Thread.currentThread());
                }
            }
        }, name);
        thread.setDaemon(true);
        synchronized (ONCE) {
            ONCE.add(thread);
            thread.start();
        }
    }

    /**
     * Waits until the threads that executeOnce has started (also those they start) have ended.
     */
    public static void awaitOnce() {
        while (true) {
            Thread thread;
            synchronized (ONCE) {
                if (ONCE.isEmpty()) {
                    return;
                }
                thread = ONCE.get(0);
            }
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        int size = Math.max(1, threads);
        return new ContextExecutor(size, size, 0L, new LinkedBlockingQueue<>(), factory(name));
    }

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(name, newExecutorService(name, threads));
    }

    /**
     * The pool registered under the name, created with the given size on first use.
     */
    public static ThreadPool getOrCreateFixedThreadPool(String name, int threads) {
        return NAMED_POOLS.computeIfAbsent(name, n -> newFixedThreadPool(n, threads));
    }

    /**
     * At most maxThreads threads, tasks queued beyond that; idle threads end after a minute.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreThreads, int maxThreads) {
        int size = Math.max(1, Math.max(coreThreads, maxThreads));
        ContextExecutor executor = new ContextExecutor(size, size, 60L, new LinkedBlockingQueue<>(), factory(name));
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(name, executor);
    }

    private static ThreadFactory factory(String name) {
        final AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * The task, run with the request context current now, restoring the worker's own afterwards.
     */
    static Runnable withContext(Runnable task) {
        final RequestContext context = RequestContext.get();
        return () -> {
            RequestContext previous = RequestContext.get();
            RequestContext.set(context);
            try {
                task.run();
            } finally {
                RequestContext.set(previous);
            }
        };
    }

    /**
     * Every task (also those given to submit, which come through execute) carries the request
     * context of the thread that handed it in.
     */
    private static final class ContextExecutor extends ThreadPoolExecutor {

        ContextExecutor(int core, int max, long keepAliveSeconds, BlockingQueue<Runnable> queue, ThreadFactory factory) {
            super(core, max, keepAliveSeconds, TimeUnit.SECONDS, queue, factory);
        }

        @Override
        public void execute(Runnable command) {
            super.execute(withContext(command));
        }
    }
}
