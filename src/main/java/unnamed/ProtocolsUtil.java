/*
 * Small helpers: an immutable one-element list and an inclusive integer range.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ProtocolsUtil {
    public static List listOfSingle(Object element) {
        // singletonList is immutable; adding to it throws UnsupportedOperationException.
        return Collections.singletonList(element);
    }

    /** The range from..to-1; for an empty match last is from - 1. */
    public static Range until(int from, int to) {
        // Converts an exclusive end to an inclusive one, e.g. until(3, 7) covers 3..6 and until(3,
        // 3) gives last 2.
        return new Range(from, to - 1);
    }

    public static final class Range {
        public final int first;
        public final int last;

        public Range(int first, int last) {
            this.first = first;
            this.last = last;
        }
    }
}
