/*
 * A shared marker object compared by identity; it prints as <COMPLETING_WAITING_CHILDREN>.
 */
package unnamed;

public final class JobSymbols {
    /** Completion waits for children. */
    public static final Object COMPLETING_WAITING_CHILDREN = new Marker("COMPLETING_WAITING_CHILDREN", 3);
}
