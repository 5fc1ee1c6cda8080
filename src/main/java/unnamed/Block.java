/*
 * Implementations return a plain Object, so callers must cast the result themselves.
 */
package unnamed;

/** A function of a receiver and a continuation. */
public interface Block {
    Object invoke(Object receiver, Object continuation);
}
