/*
 * getValue and filter are left to subclasses; the static handler does not depend on them.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;

/**
 * A value under checks: filter keeps it, or turns it into a failed ValueStep. Also the last-resort
 * handler of coroutine exceptions.
 */
public abstract class CoroutineIntrinsics {
    public abstract Object getValue();

    /**
     * Returns a CoroutineIntrinsics, so checks chain: v.filter(m1, p1).filter(m2, p2).
     */
    public abstract CoroutineIntrinsics filter(String message, Predicate predicate);

    /** Passes the exception to the current thread's uncaught-exception handler. */
    public static void handleUncaughtException(CoroutineContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        // context is ignored; with no handler set on the thread, getUncaughtExceptionHandler
        // returns the thread's group.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }
}
