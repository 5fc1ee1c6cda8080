/*
 * Static forwarder that keeps Result.exceptionOrNull's answers for both failure types, for
 * successes and for null.
 */
package unnamed;

public final class ResultUtils {
    /** Another name for Result.exceptionOrNull. */
    public static Throwable exceptionOrNull(Object value) {
        return Result.exceptionOrNull(value);
    }
}
