/*
 * HANDLED lets callers change handled atomically, for example compareAndSet(state, 0, 1), so only
 * one caller marks the cause handled. The field must stay a volatile int named handled, or
 * newUpdater fails when the class loads.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/** The final state of a failed job; handled (0 or 1) says whether the cause was dealt with. */
public class CompletedExceptionally {
    public static final AtomicIntegerFieldUpdater HANDLED = AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally.class, "handled");
    public final Throwable cause;
    public volatile int handled;

    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = handled ? 1 : 0;
    }
}
