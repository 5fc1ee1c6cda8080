/*
 * Shared sentinel values for the channel code, plus SEGMENT_SIZE, which fixes the length of every
 * ChannelSegment's cells array, here 32 slots.
 */
package unnamed;

public final class ChannelConstants {
    public static final Object NO_RESULT = new Marker("NO_RECEIVE_RESULT", 3);
    public static final Object CLOSED = new Marker("CHANNEL_CLOSED", 3);
    public static final int SEGMENT_SIZE = 32;
    public static final Marker SUSPEND = new Marker("SUSPEND", 3);
    public static final Marker FAILED = new Marker("FAILED", 3);
    public static final Marker SUSPEND_NO_WAITER = new Marker("SUSPEND_NO_WAITER", 3);
    /** A cell whose element has been received. */
    public static final Marker TAKEN = new Marker("TAKEN", 3);
}
