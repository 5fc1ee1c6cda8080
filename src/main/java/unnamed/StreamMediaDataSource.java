/*
 * Adapts an InputStreamSource to MediaDataSource so media can be read at any offset, with the
 * total size unknown. position follows the stream. A seek happens only when a request starts
 * somewhere else, and a failed read sets position to -1 so the next read seeks again.
 */
package unnamed;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

public final class StreamMediaDataSource extends MediaDataSource {
    public long position;
    public final InputStreamSource source;

    public StreamMediaDataSource(InputStreamSource inputStreamSource) {
        this.source = inputStreamSource;
    }

    @Override
    public final void close() {
    }

    @Override
    public final long getSize() {
        // A size of -1 tells MediaDataSource that the size is unknown.
        return -1;
    }

    @Override
    public final int readAt(long offset, byte[] buffer, int bufferOffset, int size) {
        InputStream inputStream = source.stream;
        if (size == 0) {
            return 0;
        }
        try {
            if (offset < 0) {
                return -1;
            }
            if (this.position != offset) {
                long current = this.position;
                // A jump is allowed when the position is lost or the target is before the end of
                // the bytes available now. For example, at position 100 with 50 bytes available,
                // offsets below 150 seek, and any other offset returns -1 without moving.
                if (current < 0 || offset < current + inputStream.available()) {
                    source.seek(offset);
                    this.position = offset;
                } else {
                    return -1;
                }
            }
            // Reads are capped at available(), so a request for 4096 bytes with 1000 available
            // reads at most 1000.
            if (size > inputStream.available()) {
                size = inputStream.available();
            }
            int read = source.read(buffer, bufferOffset, size);
            if (read >= 0) {
                this.position += read;
                return read;
            }
        } catch (IOException ignored) {
        }
        // Reached after an IOException or a negative read count.
        this.position = -1;
        return -1;
    }
}
