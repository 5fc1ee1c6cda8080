/*
 * All three builders produce the same map.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** Map builders: insertion order kept, null values allowed. */
public final class JsonUtils {
    public static Map mapOf(Pair... pairs) {
        // Capacity twice the pair count keeps the map under its load factor; a later duplicate key
        // overwrites the earlier value.
        LinkedHashMap map = new LinkedHashMap(pairs.length * 2);
        for (Pair pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }

    public static Map toMap(Pair... pairs) {
        return mapOf(pairs);
    }

    public static Map toJson(Pair... pairs) {
        return mapOf(pairs);
    }
}
