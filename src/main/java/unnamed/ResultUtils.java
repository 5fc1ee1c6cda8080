package unnamed;

public final class ResultUtils {
    /** The wrapped exception of a Failure; null for any other value. */
    public static Throwable exceptionOrNull(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
