/*
 * Lock-based compare-and-set for Cell and Node fields. Each cas method locks the cell, compares by
 * reference, writes only on a match and returns whether it wrote.
 */
package unnamed;

public final class CasUpdater extends AtomicHelper {
    @Override
    public final boolean casHead(Cell cell, State expected) {
        // All three cas methods lock the same cell monitor, so updates to head, result and tail on
        // one cell cannot interleave.
        synchronized (cell) {
            if (cell.head != expected) {
                return false;
            }
            // casHead takes no new value: on success the head always becomes State.EMPTY.
            cell.head = State.EMPTY;
            return true;
        }
    }

    @Override
    public final boolean casResult(Cell cell, Object expected, Object update) {
        synchronized (cell) {
            if (cell.result != expected) {
                return false;
            }
            cell.result = update;
            return true;
        }
    }

    @Override
    public final boolean casTail(Cell cell, Node expected, Node update) {
        synchronized (cell) {
            if (cell.tail != expected) {
                return false;
            }
            cell.tail = update;
            return true;
        }
    }

    @Override
    public final void setNext(Node node, Node next) {
        // A plain write, made without taking any lock.
        node.next = next;
    }

    @Override
    public final void setThread(Node node, Thread thread) {
        node.thread = thread;
    }
}
