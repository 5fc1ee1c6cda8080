/*
 * Static forwarder that reads the whole stream through VpnHelpers.readAllBytes and returns the
 * bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StreamBytes {
    public static byte[] readAll(InputStream input) throws IOException {
        return VpnHelpers.readAllBytes(input);
    }
}
