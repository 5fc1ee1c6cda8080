package unnamed;

/** Bytes in memory. */
public final class Buffer {
}
