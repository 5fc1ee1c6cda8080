/*
 * Fans layout info out to the consumers registered for one Context, guarding the set with a
 * reentrant lock so registration and delivery exclude each other.
 */
package unnamed;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/** The component listener of one Context: passes each layout update to all its consumers. */
public final class LayoutListenerHolder implements Consumer {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Insertion order sets delivery order; adding the same consumer twice keeps one entry.
     */
    public final Set consumers = new LinkedHashSet();

    public LayoutListenerHolder(Context context) {
        this.context = context;
    }

    public final void addConsumer(LayoutConsumer consumer) {
        this.lock.lock();
        try {
            this.consumers.add(consumer);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void accept(Object info) {
        // Consumers run while the lock is held, so an addConsumer on another thread waits until
        // the whole delivery finishes.
        this.lock.lock();
        try {
            Iterator iterator = this.consumers.iterator();
            while (iterator.hasNext()) {
                ((LayoutConsumer) iterator.next()).accept(info);
            }
        } finally {
            this.lock.unlock();
        }
    }
}
