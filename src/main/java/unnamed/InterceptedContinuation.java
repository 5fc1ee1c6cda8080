/*
 * Wraps a continuation so each resume is routed through a ContinuationInterceptor, while its
 * context stays the wrapped continuation's own.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

/** Resumes a continuation through the interceptor of its context. */
public final class InterceptedContinuation extends ContinuationDelegate implements kotlin.coroutines.Continuation<Object> {
    public static final AtomicReferenceFieldUpdater reusableState = AtomicReferenceFieldUpdater.newUpdater(InterceptedContinuation.class, Object.class, "state");
    public volatile Object state;
    public final ContinuationInterceptor interceptor;
    public final kotlin.coroutines.Continuation<Object> continuation;

    public InterceptedContinuation(ContinuationInterceptor interceptor, kotlin.coroutines.Continuation<Object> continuation) {
        this.interceptor = interceptor;
        this.continuation = continuation;
    }

    @Override
    public final CoroutineContext getContext() {
        return this.continuation.getContext();
    }

    @Override
    public final void resumeWith(Object result) {
        // interceptContinuation runs on every resume, so the interceptor may return a different
        // wrapper each time; the result goes to that wrapper, not straight to the continuation.
        this.interceptor.interceptContinuation(this.continuation).resumeWith(result);
    }
}
