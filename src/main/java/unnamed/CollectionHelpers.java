/*
 * A one-line forward to ArrayUtil.collectionSize for the size of an Iterable.
 */
package unnamed;

public final class CollectionHelpers {
    public static int sizeOf(Iterable items) {
        return ArrayUtil.collectionSize(items);
    }
}
