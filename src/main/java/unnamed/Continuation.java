/*
 * resumeWith takes an untyped result, so callers and implementations must agree on its shape.
 */
package unnamed;

/** A job's own continuation; its context is a Combinator. */
public interface Continuation {
    Combinator getContext();

    void resumeWith(Object result);
}
