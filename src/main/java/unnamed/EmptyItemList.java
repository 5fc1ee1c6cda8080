/*
 * Another name for EmptyList.INSTANCE, the very same empty list object.
 */
package unnamed;

import java.util.List;

public final class EmptyItemList {
    public static final List INSTANCE = EmptyList.INSTANCE;
}
