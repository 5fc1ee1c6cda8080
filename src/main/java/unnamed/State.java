/*
 * Two constants, EMPTY and TOMBSTONE, with no fields or methods.
 */
package unnamed;

public enum State {
    EMPTY,
    TOMBSTONE
}
