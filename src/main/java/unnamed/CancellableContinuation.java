/*
 * Hands one result from whoever completes it to a suspending caller, with no resume lost or
 * doubled. resumeWith and getResult make their decisions under the object's monitor. Failures
 * travel inside as Failure objects and leave either as a failed Kotlin Result sent to target or as
 * the original exception thrown from getResult.
 */
package unnamed;

import kotlin.ResultKt;

/**
 * Resumed at most once; the first resume wins. getResult returns a value that came first, else
 * marks the continuation suspended, and the later resume goes on to the target.
 */
public class CancellableContinuation {
    public final kotlin.coroutines.Continuation target;
    public final ContinuationDelegate delegate;
    public final int resumeMode;
    /**
     * Set once by the first resumeWith and never cleared, which makes every later resume and
     * cancel a no-op.
     */
    public boolean resumed;
    /**
     * Set only by getResult, when no result exists yet; from then on resumeWith forwards to
     * target.
     */
    public boolean suspended;
    public Object value;

    public CancellableContinuation(kotlin.coroutines.Continuation<?> target, int resumeMode) {
        this.target = target;
        this.delegate = target instanceof ContinuationDelegate ? (ContinuationDelegate) target : null;
        this.resumeMode = resumeMode;
    }

    /** Never reused. */
    public final boolean isReusable() {
        return false;
    }

    public final void cancel(Throwable cause) {
        resumeWith(new Failure(cause));
    }

    /** There is no parent job to detach from. */
    public final void detachChild() {
    }

    /** The value, or a Failure. */
    public final void resumeWith(Object result) {
        boolean resumeTarget;
        // A concurrent getResult either sees resumed and returns value itself, or has already set
        // suspended so this call forwards it; never both.
        synchronized (this) {
            if (this.resumed) {
                return;
            }
            this.resumed = true;
            this.value = result;
            resumeTarget = this.suspended;
        }
        if (resumeTarget) {
            // For example, cancel(e) after getResult returned COROUTINE_SUSPENDED resumes target
            // with a failed Result holding e.
            this.target.resumeWith(result instanceof Failure ? ResultKt.createFailure(((Failure) result).exception) : result);
        }
    }

    public final void resumeImpl(Object value, int mode, Object onCancellation) {
        resumeWith(value);
    }

    /** Nothing is claimed: the continuation is not reusable. */
    public final void releaseClaimed() {
    }

    /** COROUTINE_SUSPENDED until resumed; a Failure is thrown. */
    public final Object getResult() {
        synchronized (this) {
            if (!this.resumed) {
                this.suspended = true;
                return Suspended.COROUTINE_SUSPENDED;
            }
        }
        // Read after the monitor is released: resumed was seen true under it, and value never
        // changes once resumed is set.
        if (this.value instanceof Failure) {
            // Throws the stored exception itself, checked or not, without wrapping; the throw
            // keyword only satisfies the compiler.
            throw CancellableContinuation.<RuntimeException>sneakyThrow(((Failure) this.value).exception);
        }
        return this.value;
    }

    /** The cell a waiting receiver sits in; no cleanup needs it. */
    public final void onResult(ChannelSegment segment, int index) {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
