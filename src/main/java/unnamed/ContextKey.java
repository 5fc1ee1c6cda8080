/*
 * Carries no data; every new instance is a separate key.
 */
package unnamed;

/** The key of a ContextMap element, compared by identity. */
public final class ContextKey {
    public static final ContextKey KEY = new ContextKey();
}
