/*
 * Closeable byte source that reads into a Buffer and exposes its Timeout.
 */
package unnamed;

import java.io.Closeable;

public interface StreamSource extends Closeable {
    Timeout timeout();

    long read(long count, Buffer buffer);
}
