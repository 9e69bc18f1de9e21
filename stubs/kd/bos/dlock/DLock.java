/*
 * Stand-in for the host platform's DLock (kd.bos), not its code: one JVM's locks by key.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private boolean held;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, name -> new ReentrantLock()));
    }

    public DLock fastMode() {
        return this;
    }

    /** Waits at most the given milliseconds for a key held by another thread. */
    public boolean tryLock(long milliseconds) {
        try {
            held = lock.tryLock(milliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        return held;
    }

    @Override
    public void close() {
        if (held) {
            held = false;
            lock.unlock();
        }
    }
}
