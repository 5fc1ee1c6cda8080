/*
 * Thin wrappers over String methods. truncate returns the same instance when the text is already
 * short enough. truncate("abcdef", 3) gives "abc", and a negative max makes substring throw.
 */
package unnamed;

public final class StringSearch {
    /** At most the first max characters. */
    public static String truncate(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max);
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    /** mask carries the defaults of a Kotlin call; the search is case-sensitive. */
    public static int indexOf(String text, char c, int from, int mask) {
        return text.indexOf(c, from);
    }

    /**
     * Searches backwards starting at from; mask is ignored here as well.
     */
    public static int lastIndexOf(String text, char c, int from, int mask) {
        return text.lastIndexOf(c, from);
    }
}
