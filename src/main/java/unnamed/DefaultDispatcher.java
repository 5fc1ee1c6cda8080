/*
 * A single dispatcher that sends every runnable to one Scheduler. The Scheduler is built once, at
 * class initialization, from the Defaults pool sizes, idle time and name, and close always throws.
 */
package unnamed;

public final class DefaultDispatcher extends CloseableBase {
    public static final DefaultDispatcher INSTANCE;
    public Scheduler backend;

    static {
        int corePoolSize = Defaults.corePoolSize;
        int maxPoolSize = Defaults.maxPoolSize;
        long idleTimeNanos = Defaults.idleTimeNanos;
        String schedulerName = Defaults.schedulerName;
        DefaultDispatcher defaultDispatcher = new DefaultDispatcher();
        // backend is assigned before INSTANCE is published, so any code reading INSTANCE finds a
        // scheduler in place.
        defaultDispatcher.backend = new Scheduler(corePoolSize, maxPoolSize, idleTimeNanos, schedulerName);
        INSTANCE = defaultDispatcher;
    }

    @Override
    public final void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public final void dispatch(Combinator combinator, Runnable runnable) {
        // The context argument is ignored, and every task is submitted with the same Defaults
        // flag.
        this.backend.submit(runnable, Defaults.defaultTaskFlag);
    }

    @Override
    public final String toString() {
        return "Dispatchers.Default";
    }
}
