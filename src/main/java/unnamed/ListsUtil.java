package unnamed;

import java.util.List;

public final class ListsUtil {
    public static List listOf(Object... elements) {
        return CollectionUtils2.listOf(elements);
    }
}
