/*
 * Static forwarder that keeps StringUtils.startsWith's argument order and its ignoreCase rule.
 */
package unnamed;

public final class StringPredicates {
    /** Another name for StringUtils.startsWith. */
    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringUtils.startsWith(text, prefix, ignoreCase);
    }
}
