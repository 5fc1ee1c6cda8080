/*
 * Forwards to Closeables.closeFinally, which skips a null closeable.
 */
package unnamed;

import java.io.Closeable;

public final class CloseUtil {
    public static void closeFinally(Closeable closeable, Throwable cause) {
        Closeables.closeFinally(closeable, cause);
    }
}
