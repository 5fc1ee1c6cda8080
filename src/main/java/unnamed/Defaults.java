/*
 * Fixed values for the default dispatcher's pool, computed once when the class is initialized.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

/** Settings of the default dispatcher's pool. */
public final class Defaults {
    /**
     * At least 2 even on a one-core device: 8 processors give 8, and 1 gives 2.
     */
    public static final int corePoolSize = Math.max(2, CoroutineSystemProps.availableProcessors);
    public static final int maxPoolSize = 2097150;
    /**
     * 60 seconds, which is 60,000,000,000 ns.
     */
    public static final long idleTimeNanos = TimeUnit.SECONDS.toNanos(60);
    public static final String schedulerName = "DefaultDispatcher";
    /** Tasks are not blocking. */
    public static final boolean defaultTaskFlag = false;
}
