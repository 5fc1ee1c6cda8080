/*
 * Uses String.strip, so leading and trailing characters are judged by Character.isWhitespace
 * rather than by trim's rule of code points up to a space.
 */
package unnamed;

public final class Strings {
    /** Without leading and trailing whitespace. */
    public static CharSequence trim(String text) {
        return text.strip();
    }
}
