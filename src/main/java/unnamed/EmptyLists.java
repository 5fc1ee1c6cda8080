/*
 * Aliases EmptyList.INSTANCE, so all the empty-list holders share one object.
 */
package unnamed;

import java.util.List;

public final class EmptyLists {
    public static final List INSTANCE = EmptyList.INSTANCE;
}
