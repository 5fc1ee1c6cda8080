package unnamed;

/**
 * Lock-based compare-and-set: each swap holds the cell's monitor. It is atomic only if every
 * writer of these fields goes through the same lock.
 */
public final class CasUpdater extends AtomicHelper {
    @Override
    public final boolean casHead(Cell cell, State state) {
        State state2 = State.EMPTY;
        synchronized (cell) {
            if (cell.head != state) {
                return false;
            }
            cell.head = state2;
            return true;
        }
    }

    @Override
    public final boolean casResult(Cell cell, Object obj, Object obj2) {
        synchronized (cell) {
            if (cell.result != obj) {
                return false;
            }
            cell.result = obj2;
            return true;
        }
    }

    @Override
    public final boolean casTail(Cell cell, Node node, Node node2) {
        synchronized (cell) {
            if (cell.tail != node) {
                return false;
            }
            cell.tail = node2;
            return true;
        }
    }

    @Override
    public final void setNext(Node node, Node node2) {
        node.next = node2;
    }

    @Override
    public final void setThread(Node node, Thread thread) {
        node.thread = thread;
    }
}
