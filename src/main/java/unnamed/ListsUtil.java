/*
 * Copies into an ArrayList so the result can grow, unlike the fixed-size Arrays.asList view.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListsUtil {
    /** A modifiable list holding the given elements in order. */
    public static List listOf(Object... elements) {
        return new ArrayList(Arrays.asList(elements));
    }
}
