package unnamed;

public final class JobSymbols {
    /** Completion waits for children. */
    public static final Object SUPPORT_TUPLE = new Marker("COMPLETING_WAITING_CHILDREN", 3);
}
