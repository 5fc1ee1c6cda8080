/*
 * Thin forwarders to CollectionsUtil; sorting and set rules are CollectionsUtil's.
 */
package unnamed;

import java.util.List;
import java.util.Set;

public final class ListUtils {
    public static List sorted(Iterable items) {
        return CollectionsUtil.sorted(items);
    }

    public static Set toSet(Iterable items) {
        return CollectionsUtil.toSet(items);
    }
}
