/*
 * Forwards to JsonUtils.mapOf: ordered, null-tolerant, later duplicate keys win.
 */
package unnamed;

import java.util.Map;

public final class MapsUtil {
    public static Map mapOf(Pair... pairs) {
        return JsonUtils.mapOf(pairs);
    }
}
