/*
 * Prefix and character comparison helpers. startsWith is true for an empty prefix and false when
 * the prefix is longer than value, because regionMatches then fails. With ignoreCase, "Abc" starts
 * with "aB".
 */
package unnamed;

public final class StringUtils {
    public static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        return value.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** Equal chars, or with ignoreCase equal in upper or lower case. */
    public static boolean charEquals(char a, char b, boolean ignoreCase) {
        return a == b || ignoreCase && (Character.toUpperCase(a) == Character.toUpperCase(b)
                || Character.toLowerCase(a) == Character.toLowerCase(b));
    }
}
