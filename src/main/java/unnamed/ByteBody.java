/*
 * contentType rebuilds OkHttp's MediaType from the parsed ContentType's original text, and writeTo
 * streams the first length bytes of data to the sink without copying them.
 */
package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

/** A request body of the first length bytes of data. */
public final class ByteBody extends RequestBody {
    public final ContentType mediaType;
    public final int length;
    public final byte[] data;

    public ByteBody(ContentType mediaType, int length, byte[] data) {
        this.mediaType = mediaType;
        this.length = length;
        this.data = data;
    }

    @Override
    public MediaType contentType() {
        // A null mediaType reports no media type; MediaType.get throws IllegalArgumentException if
        // value is not a well-formed media type.
        return this.mediaType == null ? null : MediaType.get(this.mediaType.value);
    }

    @Override
    public long contentLength() {
        return this.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // If length is larger than data.length the sink's range check makes this write throw.
        sink.write(this.data, 0, this.length);
    }
}
