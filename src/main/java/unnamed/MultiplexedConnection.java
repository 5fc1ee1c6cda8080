/*
 * Holds the frame writer of one connection; close shuts the writer down.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

/** An HTTP/2 connection; its frames go out through frameWriter. */
public class MultiplexedConnection {
    public FrameWriter frameWriter;

    /** Closes the writer; a failure to close is added to cause. */
    public void close(StreamErrorCode connectionCode, StreamErrorCode streamCode, IOException cause) {
        Closeables.closeFinally(this.frameWriter, cause);
    }

    public interface FrameWriter extends Closeable {
        /**
         * In HTTP/2, a window update on stream 0 applies to the whole connection rather than one
         * stream.
         */
        void windowUpdate(int streamId, int increment, boolean flush) throws IOException;
    }
}
