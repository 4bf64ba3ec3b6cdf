// Stand-in for the host platform's distributed lock (kd.bos.dlock): one in-process lock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All DLock instances with the same key share one lock; closing releases what this instance holds.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private int holds;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
