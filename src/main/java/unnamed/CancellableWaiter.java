/*
 * Only adds names: prepare does nothing and awaitResult is getResult, so the wait ends when
 * CloseHandler.invoke resumes it with Unit.
 */
package unnamed;

/** awaitClose's waiter: suspended until its producer's close handler resumes it. */
public final class CancellableWaiter extends CancellableContinuation {
    public CancellableWaiter(kotlin.coroutines.Continuation<?> target, int resumeMode) {
        super(target, resumeMode);
    }

    /** There is no parent job to attach to. */
    public final void prepare() {
    }

    /** kotlin.Unit once resumed, else COROUTINE_SUSPENDED. */
    public final Object awaitResult() {
        return getResult();
    }
}
