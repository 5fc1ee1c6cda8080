/*
 * A character counts as blank if either Character.isWhitespace or Character.isSpaceChar accepts
 * it, so a no-break space is blank too, and an empty string is blank.
 */
package unnamed;

public final class TextUtil {
    /** Empty or only whitespace. */
    public static boolean isBlank(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
                return false;
            }
        }
        return true;
    }
}
