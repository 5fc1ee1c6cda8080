/*
 * Base for suspend lambdas; subclasses must override create, whose default throws
 * UnsupportedOperationException.
 */
package unnamed;

/**
 * A suspend lambda. create binds it to a receiver and a completion; interceptedContinuation caches
 * VpnUtils.intercepted.
 */
public abstract class Invokable implements kotlin.coroutines.Continuation<Object> {
    public kotlin.coroutines.Continuation<?> interceptedContinuation;

    public kotlin.coroutines.Continuation<Object> create(Object completion, Object receiver) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }
}
