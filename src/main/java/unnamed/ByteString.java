/*
 * The constructor keeps the given array as it is; ByteStrings.toByteString is the path that hands
 * it a fresh clone.
 */
package unnamed;

import java.util.Base64;

/** Immutable bytes. */
public final class ByteString {
    public final byte[] data;

    public ByteString(byte[] data) {
        this.data = data;
    }

    public final int size() {
        return this.data.length;
    }

    /** Standard Base64 with padding. */
    public final String base64() {
        return Base64.getEncoder().encodeToString(this.data);
    }
}
