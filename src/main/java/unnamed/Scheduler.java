/*
 * Wraps one ThreadPoolExecutor that is built once and then receives every task through execute.
 * Each worker is named with the given name plus -worker, so all workers share one name. Each
 * worker is a daemon, so queued tasks do not keep the JVM alive. The constructor throws
 * IllegalArgumentException when core is below zero, max is below one or below core, or idleNanos
 * is negative.
 */
package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** A pool of named daemon threads; idle threads above core end after idleNanos. */
public final class Scheduler {
    public final ThreadPoolExecutor executor;

    public Scheduler(int core, int max, long idleNanos, final String name) {
        this.executor = new ThreadPoolExecutor(core, max, idleNanos, TimeUnit.NANOSECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name + "-worker");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /** blocking is not told apart: every task goes to the same pool. */
    public final void submit(Runnable task, boolean blocking) {
        this.executor.execute(task);
    }
}
