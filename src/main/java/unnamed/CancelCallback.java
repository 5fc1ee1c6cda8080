/*
 * Subclasses supply handleResult and onCancelled; job is never assigned here, so job() returns
 * whatever was set, or null.
 */
package unnamed;

/** A handler that runs when its job completes or is cancelled. */
public abstract class CancelCallback {
    public JobSupport job;

    public abstract Object handleResult(Object cause);

    public abstract void onCancelled(Throwable cause);

    public final JobSupport job() {
        return this.job;
    }
}
