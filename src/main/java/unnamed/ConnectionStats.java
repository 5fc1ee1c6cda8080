/*
 * reset zeroes failureCount only; retryCount is left as it is and must be cleared directly.
 */
package unnamed;

/** Failed checks in a row (zeroed by a new core or a success) and reconnect attempts (zeroed by a success). */
public final class ConnectionStats {
    public int failureCount;
    public int retryCount;

    public void reset() {
        this.failureCount = 0;
    }
}
