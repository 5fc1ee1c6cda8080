/*
 * Shared constants: a context map and the encoded positive and negative infinite durations.
 */
package unnamed;

public abstract class Duration implements Comparable {
    public static final ContextMap ZERO = new ContextMap(27);
    public static final long INFINITE = AtomicHelper.toDurationValue(4611686018427387903L);
    public static final long NEG_INFINITE = AtomicHelper.toDurationValue(-4611686018427387903L);
}
