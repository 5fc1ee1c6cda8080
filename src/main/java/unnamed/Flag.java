/*
 * Two preset fold steps, each declaring arity 2; apply picks its branch by kind alone.
 */
package unnamed;

/**
 * A fold over ContextMap elements. HAS_COPYABLE asks whether an element is copyable (none is, so it
 * keeps the accumulator); the other kinds add each element to the accumulated ContextMap.
 */
public final class Flag {
    public static final Flag HAS_COPYABLE = new Flag(0, 2);
    public static final Flag FOLD_COPIES = new Flag(1, 2);
    public final int kind;
    public final int arity;

    public Flag(int kind, int arity) {
        this.kind = kind;
        this.arity = arity;
    }

    public final Object apply(Object acc, ContextKey key, Object element) {
        // Any kind other than 0 takes the adding branch, FOLD_COPIES and any newly built kind
        // included.
        if (this.kind == 0) {
            return acc;
        }
        // Wraps the element in a fresh one-entry map so it can be merged into the accumulator
        // through ContextMap.plus.
        ContextMap single = new ContextMap(0);
        single.elements.put(key, element);
        return ((ContextMap) acc).plus(single);
    }
}
