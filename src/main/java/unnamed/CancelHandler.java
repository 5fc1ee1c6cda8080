/*
 * Cancels a CancellableContinuation when a job is cancelled, using the job's CancellationException
 * as the cause. For a reusable continuation it first settles the reusable state of its
 * InterceptedContinuation with compare-and-set loops: a claimed state gets the exception parked in
 * it and the method returns, leaving cancellation to that path. Otherwise the continuation is
 * cancelled directly, and a non-reusable one is also detached afterwards.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class CancelHandler extends CancelCallback {
    public final CancellableContinuation continuation;

    public CancelHandler(CancellableContinuation cancellableContinuation) {
        this.continuation = cancellableContinuation;
    }

    /**
     * The argument is cast without a check, so it must be a Throwable or null; the result is
     * always Unit.INSTANCE.
     */
    @Override // unnamed.CancelCallback
    public final Object handleResult(Object cause) {
        onCancelled((Throwable) cause);
        return Unit.INSTANCE;
    }

    @Override // unnamed.CancelCallback
    public final void onCancelled(Throwable cause) {
        CancellationException cancellation = job().cancellationException();
        CancellableContinuation continuation = this.continuation;
        if (continuation.isReusable()) {
            // A reusable continuation hands the cancellation to its dispatched delegate instead.
            ContinuationDelegate delegate = continuation.delegate;
            // getClass() fails fast with a NullPointerException when there is no delegate.
            delegate.getClass();
            InterceptedContinuation intercepted = (InterceptedContinuation) delegate;
            AtomicReferenceFieldUpdater stateUpdater = InterceptedContinuation.reusableState;
            // After any lost race the outer loop rereads the state, so each branch acts on a fresh
            // value.
            postpone: while (true) {
                Object state = stateUpdater.get(intercepted);
                Marker claimed = DispatchConstants.REUSABLE_CLAIMED;
                if (VpnHelpers.objectsEqual(state, claimed)) {
                    do {
                        if (stateUpdater.compareAndSet(intercepted, claimed, cancellation)) {
                            return;
                        }
                    } while (stateUpdater.get(intercepted) == claimed);
                    continue;
                }
                // A Throwable already stored means a cancellation was recorded earlier, so nothing
                // more is done.
                if (state instanceof Throwable) {
                    return;
                }
                // Any other state, null included, is cleared to null before the continuation is
                // cancelled below.
                do {
                    if (stateUpdater.compareAndSet(intercepted, state, null)) {
                        break postpone;
                    }
                } while (stateUpdater.get(intercepted) == state);
            }
        }
        // Reached when the state was cleared rather than parked, or at once for a non-reusable
        // continuation; cancel gets the exception computed at the start.
        continuation.cancel(cancellation);
        if (!continuation.isReusable()) {
            continuation.detachChild();
        }
    }
}
