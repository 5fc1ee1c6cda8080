/*
 * Three volatile fields, so writes become visible to other threads without locking.
 */
package unnamed;

/** The fields an AtomicHelper swaps. */
public final class Cell {
    public volatile State head;
    public volatile Object result;
    public volatile Node tail;
}
