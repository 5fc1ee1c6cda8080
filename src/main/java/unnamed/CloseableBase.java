/*
 * Abstract DispatcherBase subtype that is also Closeable; loading it initializes
 * DispatcherBase.KEY first.
 */
package unnamed;

import java.io.Closeable;

public abstract class CloseableBase extends DispatcherBase implements Closeable {
    static {
        DispatcherBase.KEY.getClass();
    }
}
