/*
 * invoke ignores cause, so a failed close ends the wait just like a normal one.
 */
package unnamed;

/** Resumes the waiting awaitClose when the producer closes. */
public final class CloseHandler {
    public final CancellableWaiter waiter;

    public CloseHandler(CancellableWaiter waiter) {
        this.waiter = waiter;
    }

    public final void invoke(Throwable cause) {
        this.waiter.resumeWith(kotlin.Unit.INSTANCE);
    }
}
