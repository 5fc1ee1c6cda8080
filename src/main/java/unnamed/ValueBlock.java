/*
 * Single-method interface whose invoke takes no arguments and may return any object, null
 * included.
 */
package unnamed;

/** A block without arguments that returns a value. */
public interface ValueBlock {
    Object invoke();
}
