/*
 * Static forwarder that hands the closeable and the pending failure to Closeables.closeFinally.
 */
package unnamed;

import java.io.Closeable;

public final class ResourceCloser {
    public static void closeFinally(Closeable closeable, Throwable cause) {
        Closeables.closeFinally(closeable, cause);
    }
}
