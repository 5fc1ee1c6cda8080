/*
 * Builds a ChainedComparator from the primary comparator and passes every compare to it unchanged,
 * so the two always give the same order.
 */
package unnamed;

import java.util.Comparator;

/** Another name for ChainedComparator: apps by the primary comparator, ties by package name (their key). */
public final class ComparatorWrapper implements Comparator {
    public final ChainedComparator chained;

    public ComparatorWrapper(AppLabelComparator primary) {
        this.chained = new ChainedComparator(primary);
    }

    @Override
    public final int compare(Object a, Object b) {
        return chained.compare(a, b);
    }
}
