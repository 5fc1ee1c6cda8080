/*
 * Sized for the items plus one so adding never grows the list; the input collection is left
 * unchanged.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

public final class ListHelpers {
    /** A new list: the elements, then one more. */
    public static ArrayList plus(Collection items, Object element) {
        ArrayList list = new ArrayList(items.size() + 1);
        list.addAll(items);
        list.add(element);
        return list;
    }
}
