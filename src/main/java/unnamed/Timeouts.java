/*
 * ofSeconds(30) gives 30000; the int cast wraps for results past Integer.MAX_VALUE milliseconds.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

/** Timeouts in ms, the unit ClientBuilder keeps. */
public final class Timeouts {
    public static int ofSeconds(long seconds) {
        return (int) TimeUnit.SECONDS.toMillis(seconds);
    }
}
