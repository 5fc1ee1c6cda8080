/*
 * Shared singletons: the context key a Dispatcher stores itself under, a message codec, and a
 * copying factory for ByteString.
 */
package unnamed;

public final class ByteStrings {
    public static final ContextKey INTERCEPTOR_KEY = new ContextKey();
    /** The codec of the flutter/system and flutter/keyevent channels. */
    public static final MessageCodecs CODEC = new MessageCodecs();

    /** A copy of the bytes. */
    public static ByteString toByteString(byte[] bytes) {
        return new ByteString(bytes.clone());
    }
}
