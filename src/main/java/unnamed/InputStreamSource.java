/*
 * Gives repeatable random-access reads over a stream that supports mark and reset.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A stream that can seek back: it is marked at its start, and seek resets and skips. */
public class InputStreamSource {
    public final InputStream stream;

    public InputStreamSource(InputStream stream) {
        this.stream = stream;
        // The largest read limit keeps the mark valid however far reading goes; a stream without
        // mark support fails at reset.
        stream.mark(Integer.MAX_VALUE);
    }

    public void seek(long position) throws IOException {
        this.stream.reset();
        long left = position;
        // skip may move less than asked, so it loops; e.g. seek(100) with skips of 64 and 36 ends
        // at 100.
        while (left > 0) {
            long skipped = this.stream.skip(left);
            // A zero skip, as at end of stream, would otherwise loop forever, so it fails instead.
            if (skipped <= 0) {
                throw new IOException("Cannot seek to " + position);
            }
            left -= skipped;
        }
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        return this.stream.read(buffer, offset, length);
    }
}
