/*
 * Base class holding only a Comparable key fixed at construction.
 */
package unnamed;

public class KeyedValue {
    public final Comparable key;

    public KeyedValue(Comparable key) {
        this.key = key;
    }
}
