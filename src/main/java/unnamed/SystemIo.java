/*
 * Holds two coroutine helpers. The arity check accepts null and any Block whatever arity is given,
 * and arity appears only in the exception message. startCoroutine creates nothing; it resumes the
 * given continuation directly with value.
 */
package unnamed;

public final class SystemIo {
    /** Only a Block is a function of two arguments here; anything else throws ClassCastException. */
    public static void beforeCheckcastToFunctionOfArity(int arity, Object function) {
        if (function != null && !(function instanceof Block)) {
            throw new ClassCastException(function.getClass().getName() + " cannot be cast to a function of arity " + arity);
        }
    }

    /** Starts the coroutine by resuming it with value. */
    @SuppressWarnings("unchecked")
    public static void startCoroutine(kotlin.coroutines.Continuation<?> continuation, Object value) {
        ((kotlin.coroutines.Continuation<Object>) continuation).resumeWith(value);
    }
}
