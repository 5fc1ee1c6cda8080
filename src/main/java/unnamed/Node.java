/*
 * Both fields are volatile, so other threads see link and thread changes without locking.
 */
package unnamed;

/** A waiting thread in a Cell's list. */
public final class Node {
    public volatile Node next;
    public volatile Thread thread;
}
