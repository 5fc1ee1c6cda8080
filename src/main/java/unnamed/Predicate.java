/*
 * Returns Object instead of boolean, so callers must cast the result.
 */
package unnamed;

public interface Predicate {
    /** A Boolean. */
    Object test(Object value);
}
