/*
 * Empty, non-final class with no state, open for subclassing.
 */
package unnamed;

public class Timeout {
}
