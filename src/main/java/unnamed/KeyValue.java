/*
 * Adds no state or behaviour; instances work wherever a Pair is expected.
 */
package unnamed;

/** The same tuple as {@link Pair}. */
public final class KeyValue extends Pair {
    public KeyValue(Object key, Object value) {
        super(key, value);
    }
}
