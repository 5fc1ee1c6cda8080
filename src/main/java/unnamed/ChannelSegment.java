/*
 * Segments link one way through next; each has a fixed id and an array of SEGMENT_SIZE cells.
 */
package unnamed;

/** SEGMENT_SIZE cells of a MessageChannel: each empty, an element, a waiting receiver or TAKEN. */
public final class ChannelSegment {
    public final long id;
    public final Object[] cells = new Object[ChannelConstants.SEGMENT_SIZE];
    /**
     * Null until a following segment is linked.
     */
    public ChannelSegment next;

    public ChannelSegment(long id) {
        this.id = id;
    }

    /** Segments are never removed, so there is nothing to unlink. */
    public final void cleanPrevious() {
    }
}
