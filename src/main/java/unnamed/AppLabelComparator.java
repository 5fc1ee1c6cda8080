/*
 * Sorts AppEntry objects by label without regard to case.
 */
package unnamed;

import java.util.Comparator;

/** Kind 0, the only one used, orders apps by label, ignoring case. */
public final class AppLabelComparator implements Comparator {
    /**
     * Stored, but compare does not read it.
     */
    public final int kind;

    public AppLabelComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        return String.CASE_INSENSITIVE_ORDER.compare(((AppEntry) a).label, ((AppEntry) b).label);
    }
}
