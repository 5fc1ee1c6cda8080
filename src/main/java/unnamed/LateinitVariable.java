/*
 * Unchecked, so callers need not declare it; the message is passed through unchanged.
 */
package unnamed;

/** Thrown when a late-initialised property is read before it was set. */
public final class LateinitVariable extends RuntimeException {
    public LateinitVariable(String message) {
        super(message);
    }
}
