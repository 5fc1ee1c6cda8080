/*
 * An immutable two-field holder; Serializable, so both values must also be serializable for a Pair
 * to serialize.
 */
package unnamed;

import java.io.Serializable;

/** Two values; map builders read {@code key} and {@code value}. */
public class Pair implements Serializable {
    public final Object key;
    public final Object value;

    public Pair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
