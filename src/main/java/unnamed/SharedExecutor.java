/*
 * A lazily created, process-wide holder of a fixed pool of four threads, made with double-checked
 * locking on the class.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SharedExecutor extends VpnHelpers {
    public static volatile SharedExecutor instance;
    public final Object lock;
    public final ExecutorService executor;

    // Mode 1 builds the backing instance; any other mode wraps a new backing instance
    public SharedExecutor(int i) {
        switch (i) {
            case 1:
                this.lock = new Object();
                this.executor = Executors.newFixedThreadPool(4, new ThreadFactory());
                return;
            default:
                // The wrapper's lock is the inner mode-1 instance, whose executor it shares, so
                // creating the wrapper makes only one pool.
                this.lock = new SharedExecutor(1);
                this.executor = ((SharedExecutor) this.lock).executor;
                return;
        }
    }

    public static SharedExecutor getInstance() {
        // Because the field is volatile, this unlocked check sees a fully built instance. The
        // second check under the lock stops two threads from each creating one.
        if (instance != null) {
            return instance;
        }
        synchronized (SharedExecutor.class) {
            if (instance == null) {
                instance = new SharedExecutor(0);
            }
        }
        return instance;
    }
}
