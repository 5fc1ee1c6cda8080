package unnamed;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * position tracks the stream offset; -1 marks it unknown after a failed read.
 */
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
        // -1 tells the media framework that the size is unknown.
        return -1;
    }

    @Override
    public final int readAt(long j, byte[] bArr, int i, int i2) {
        InputStreamSource inputStreamSource = this.source;
        InputStream inputStream = inputStreamSource.stream;
        // A zero-length read returns 0 without touching the stream.
        if (i2 == 0) {
            return 0;
        }
        try {
            if (j < 0) {
                return -1;
            }
            if (this.position != j) {
                long j2 = this.position;
                // Seeks only when position is unknown or the target lies before position +
                // available(). For example, at position 100 with 50 available, targets below 150
                // are allowed.
                if (j2 < 0 || j < j2 + ((long) inputStream.available())) {
                    inputStreamSource.seek(j);
                    this.position = j;
                } else {
                    return -1;
                }
            }
            // The read length is clamped to the bytes still available.
            if (i2 > inputStream.available()) {
                i2 = inputStream.available();
            }
            i = inputStreamSource.read(bArr, i, i2);
            if (i >= 0) {
                this.position += (long) i;
                return i;
            }
        } catch (IOException ignored) {
        }
        // An IOException or a negative read marks the position unknown, so the next read seeks.
        this.position = -1;
        return -1;
    }
}
