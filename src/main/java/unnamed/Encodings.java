/*
 * Exposes TextEncoding.CHARSET under the name DEFAULT, as the same Charset object.
 */
package unnamed;

import java.nio.charset.Charset;

public final class Encodings {
    public static final Charset DEFAULT = TextEncoding.CHARSET;
}
