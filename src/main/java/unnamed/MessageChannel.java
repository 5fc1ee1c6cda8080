/*
 * Receiving half of a rendezvous channel over a linked list of fixed-size segments. Atomic
 * counters of senders and receivers index the cells; a receiver locates its segment with
 * findSegment, then claims an element or parks its waiter in the cell with updateCellReceive. The
 * closed flag together with the sender count decides when a receive must fail rather than wait.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Receive side of a rendezvous channel. Receive index i is cell i % SEGMENT_SIZE of segment
 * i / SEGMENT_SIZE; each cell is guarded by its segment's monitor.
 */
public class MessageChannel {
    public static final AtomicReferenceFieldUpdater receiveSegment = AtomicReferenceFieldUpdater.newUpdater(MessageChannel.class, ChannelSegment.class, "receiveSegmentRef");
    public static final AtomicLongFieldUpdater senders = AtomicLongFieldUpdater.newUpdater(MessageChannel.class, "sendersCount");
    public static final AtomicLongFieldUpdater receivers = AtomicLongFieldUpdater.newUpdater(MessageChannel.class, "receiversCount");
    public volatile ChannelSegment receiveSegmentRef = new ChannelSegment(0);
    public volatile long sendersCount;
    public volatile long receiversCount;
    public volatile boolean closed;
    public volatile Throwable cause;

    public final boolean isClosedForReceive(long sendersCount, boolean unused) {
        // Closed alone is not enough while receivers lag behind senders: e.g. closed with 5
        // senders and 3 receivers is not yet closed for receive.
        return this.closed && receivers.get(this) >= sendersCount;
    }

    public final Throwable closeCause() {
        return this.cause;
    }

    /** The segment with this id, created along next where missing. */
    public final synchronized ChannelSegment findSegment(long id, ChannelSegment from) {
        ChannelSegment segment = from;
        // Walks forward from the given segment; if its id already reaches id, that segment is
        // returned as is.
        while (segment.id < id) {
            if (segment.next == null) {
                segment.next = new ChannelSegment(segment.id + 1);
            }
            segment = segment.next;
        }
        return segment;
    }

    /**
     * Takes the element in the cell. Without one: FAILED once the channel is closed and no sender
     * claimed this index, SUSPEND_NO_WAITER without a waiter, else SUSPEND with the waiter parked.
     */
    public final Object updateCellReceive(ChannelSegment segment, int cell, long index, Object waiter) {
        synchronized (segment) {
            Object value = segment.cells[cell];
            // A real element is anything but null, the TAKEN marker or a parked receiver; taking
            // it leaves TAKEN so the cell cannot be handed out twice.
            if (value != null && value != ChannelConstants.TAKEN && !(value instanceof ChannelReceiver)) {
                segment.cells[cell] = ChannelConstants.TAKEN;
                return value;
            }
            // Once closed, an index at or past the sender count can never be filled, e.g. with 4
            // senders index 4 fails but index 3 still waits.
            if (this.closed && index >= senders.get(this)) {
                return ChannelConstants.FAILED;
            }
            if (waiter == null) {
                return ChannelConstants.SUSPEND_NO_WAITER;
            }
            // The waiter occupies the cell, so the check above treats the cell as holding no
            // element.
            segment.cells[cell] = waiter;
            return ChannelConstants.SUSPEND;
        }
    }

    /** No buffer: every element waits for its receiver. */
    public final long bufferEnd() {
        // Zero capacity, so no receive index ever falls inside a buffer.
        return 0;
    }
}
