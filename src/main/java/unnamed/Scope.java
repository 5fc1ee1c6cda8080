/*
 * Exposes a ContextMap through its single context method.
 */
package unnamed;

public interface Scope {
    ContextMap context();
}
