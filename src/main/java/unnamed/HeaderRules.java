/*
 * Names are compared ignoring case, so "cookie" and "COOKIE" both count as sensitive; a null name
 * gives false.
 */
package unnamed;

public final class HeaderRules {
    /** Headers whose values are kept out of messages. */
    public static boolean isSensitive(String name) {
        return "Authorization".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name)
                || "Proxy-Authorization".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name);
    }
}
