/*
 * Static shorthands over java.util.Arrays for copying a byte range and viewing an array as a list.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ByteArrays {
    public static byte[] copyRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }

    public static List asList(Object[] items) {
        return Arrays.asList(items);
    }
}
