/*
 * Implements the AtomicHelper operations with AtomicReferenceFieldUpdater instances supplied by
 * the caller, one per field. Each compare-and-set method retries while the field still holds the
 * expected reference and returns false once it sees another value, so true means this call made
 * the swap. The two set methods use lazySet, an ordered write that other threads may see slightly
 * later than a volatile write.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class AtomicFieldUpdaters extends AtomicHelper {
    /**
     * Each updater must target a field of the class of the object later passed with it; the
     * constructor takes them in a different order from these declarations.
     */
    public final AtomicReferenceFieldUpdater itemUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater stateUpdater;
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater waiterUpdater;

    public AtomicFieldUpdaters(AtomicReferenceFieldUpdater threadUpdater, AtomicReferenceFieldUpdater nextUpdater, AtomicReferenceFieldUpdater itemUpdater, AtomicReferenceFieldUpdater stateUpdater, AtomicReferenceFieldUpdater waiterUpdater) {
        this.threadUpdater = threadUpdater;
        this.nextUpdater = nextUpdater;
        this.itemUpdater = itemUpdater;
        this.stateUpdater = stateUpdater;
        this.waiterUpdater = waiterUpdater;
    }

    /**
     * Swaps the field behind stateUpdater from expected to State.TOMBSTONE rather than to a
     * caller-chosen value.
     */
    @Override // unnamed.AtomicHelper
    public final boolean casHead(Cell cell, State expected) {
        AtomicReferenceFieldUpdater updater;
        do {
            updater = this.stateUpdater;
            // The retry test compares by reference, as compareAndSet itself does, so an equal but
            // distinct object ends the loop with false.
            if (updater.compareAndSet(cell, expected, State.TOMBSTONE)) {
                return true;
            }
        } while (updater.get(cell) == expected);
        return false;
    }

    /**
     * Works on the field behind waiterUpdater, with caller-chosen expected and update references.
     */
    @Override // unnamed.AtomicHelper
    public final boolean casState(Cell cell, Object expected, Object update) {
        AtomicReferenceFieldUpdater updater;
        do {
            updater = this.waiterUpdater;
            if (updater.compareAndSet(cell, expected, update)) {
                return true;
            }
        } while (updater.get(cell) == expected);
        return false;
    }

    /**
     * Works on the field behind itemUpdater with the same retry rule as the methods above.
     */
    @Override // unnamed.AtomicHelper
    public final boolean casNext(Cell cell, Node expected, Node update) {
        AtomicReferenceFieldUpdater updater;
        do {
            updater = this.itemUpdater;
            if (updater.compareAndSet(cell, expected, update)) {
                return true;
            }
        } while (updater.get(cell) == expected);
        return false;
    }

    /**
     * Both setters write through lazySet, so the value is ordered after earlier writes but not
     * published immediately.
     */
    @Override // unnamed.AtomicHelper
    public final void setNext(Node node, Node next) {
        this.nextUpdater.lazySet(node, next);
    }

    @Override // unnamed.AtomicHelper
    public final void setThread(Node node, Thread thread) {
        this.threadUpdater.lazySet(node, thread);
    }
}
