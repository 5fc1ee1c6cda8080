package unnamed;

import java.util.Comparator;

/** Orders apps by the primary comparator and, where it finds them equal, by package name. */
public final class ComparatorWrapper implements Comparator {
    public final Comparator2 primary;

    public ComparatorWrapper(Comparator2 primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(Object a, Object b) {
        int result = primary.compare(a, b);
        return result != 0 ? result : ((AppEntry) a).packageName.compareTo(((AppEntry) b).packageName);
    }
}
