/*
 * Unrelated static helpers: closing with a pending cause, an IPv4 literal check, no-op
 * thread-context hooks, and a factory for CancellableContinuation with resume mode 1.
 */
package unnamed;

import java.io.Closeable;
import java.util.regex.Pattern;

public final class Closeables {
    private static final Pattern IPV4 =
            Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** Closes; with a cause, a failure to close is added to it as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable t) {
            // With no cause, the close failure itself propagates unwrapped, checked ones included;
            // with a cause, it is attached and swallowed, so the caller's exception stays the one
            // thrown.
            if (cause == null) Closeables.<RuntimeException>rethrow(t);
            cause.addSuppressed(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /** True for an IPv4 literal. */
    public static boolean isValid(String address) {
        // matches() needs the whole string, so surrounding spaces or a ":port" suffix fail.
        return address != null && IPV4.matcher(address).matches();
    }

    /** No thread-context elements exist: nothing is installed, so there is nothing to restore. */
    public static Object updateThreadContext(Combinator context, Object countOrElement) {
        return null;
    }

    public static void restoreThreadContext(Combinator context, Object oldState) {
    }

    public static CancellableContinuation obtainCancellable(kotlin.coroutines.Continuation<?> delegate) {
        return new CancellableContinuation(delegate, 1);
    }
}
