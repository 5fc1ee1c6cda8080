/*
 * Each method copies the input into a fresh ArrayList or insertion-ordered LinkedHashSet and never
 * changes the input.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CollectionsUtil {
    /** A new list in natural order. */
    public static List sorted(Iterable items) {
        List list = toList(items);
        // Elements must be non-null and comparable with one another, or the sort throws
        // NullPointerException or ClassCastException.
        Collections.sort(list);
        return list;
    }

    public static List toList(Iterable items) {
        ArrayList list = new ArrayList();
        for (Object item : items) {
            list.add(item);
        }
        return list;
    }

    public static Set toSet(Iterable items) {
        // A duplicate keeps its first position: [b, a, b] becomes [b, a].
        LinkedHashSet set = new LinkedHashSet();
        for (Object item : items) {
            set.add(item);
        }
        return set;
    }
}
