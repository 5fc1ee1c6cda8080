/*
 * Static forwarder that passes size, offset and count unchanged to
 * VpnUtils.INSTANCE.checkOffsetAndCount.
 */
package unnamed;

public final class RangeChecks {
    public static void checkOffsetAndCount(long size, long offset, long count) {
        VpnUtils.INSTANCE.checkOffsetAndCount(size, offset, count);
    }
}
