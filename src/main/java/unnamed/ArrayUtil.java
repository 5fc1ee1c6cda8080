/*
 * Holds one static helper that picks an initial capacity for an iterable's contents.
 */
package unnamed;

import java.util.Collection;

public final class ArrayUtil {
    /** The size of a collection, or 10 for any other iterable (a capacity hint). */
    public static int collectionSize(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
