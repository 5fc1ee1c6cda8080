/*
 * Single-shot job completion: the first tryMakeCompleting wins under the object's monitor, stores
 * the state, then runs the onCompletionInternal hook outside the lock. Subclasses override the
 * hooks, nameString for the cancellation message, and handleException, which rethrows by default.
 */
package unnamed;

import java.util.concurrent.CancellationException;

/**
 * A job that completes once: tryMakeCompleting stores the final state and hands it to
 * onCompletionInternal. It has no children, so completion never waits for any.
 */
public abstract class JobSupport implements Combinator, ContextElement {
    public final boolean active;
    public JobSupport parent;
    public boolean completed;
    public Object state;

    public JobSupport(boolean active) {
        this.active = active;
    }

    public final void initParentJob(JobSupport parent) {
        this.parent = parent;
    }

    /** Completes with the state and returns it; a second completion throws. */
    public final Object tryMakeCompleting(Object proposed) {
        // Check and set share the monitor, so two racing completions cannot both pass; the loser
        // gets IllegalStateException.
        synchronized (this) {
            if (this.completed) {
                throw new IllegalStateException("Job " + this + " is already complete, but is being completed with " + proposed);
            }
            this.completed = true;
            this.state = proposed;
        }
        // Runs after the monitor is released, so the hook executes without holding this job's
        // lock.
        onCompletionInternal(proposed);
        return proposed;
    }

    public void afterCompletion(Object state) {
    }

    public void onCompletionInternal(Object state) {
    }

    /** The message of this job's cancellation. */
    public String nameString() {
        return "Job was cancelled";
    }

    public void handleException(CoroutineStateException exception) {
        throw exception;
    }

    public final CancellationException cancellationException() {
        // Built fresh on each call from nameString, so an override changes the message.
        return new CancellationException(nameString());
    }
}
