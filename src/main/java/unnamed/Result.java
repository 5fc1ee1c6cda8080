/*
 * Tests the object against each failure type in turn, so a success value or null matches neither
 * and answers null.
 */
package unnamed;

public final class Result {
    /** The exception of a failed result (unnamed.Failure or Kotlin's), else null. */
    public static Throwable exceptionOrNull(Object result) {
        if (result instanceof Failure) {
            return ((Failure) result).exception;
        }
        if (result instanceof kotlin.Result.Failure) {
            return ((kotlin.Result.Failure) result).exception;
        }
        return null;
    }
}
