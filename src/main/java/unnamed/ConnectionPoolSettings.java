/*
 * Builds the OkHttp ConnectionPool once at construction; (5, 5L, MINUTES) keeps up to five idle
 * connections for five minutes each.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;

/** How many idle connections a client keeps, and for how long. */
public final class ConnectionPoolSettings {
    public final ConnectionPool pool;

    public ConnectionPoolSettings(int maxIdleConnections, long keepAlive, TimeUnit unit) {
        this.pool = new ConnectionPool(maxIdleConnections, keepAlive, unit);
    }
}
