/*
 * Registers window-layout consumers with a WindowLayoutComponent and keeps one
 * LayoutListenerHolder per context, so the component sees a single listener per context however
 * many consumers share it. Two maps, both guarded by one lock, link contexts to holders and
 * consumers to contexts. addListener creates and registers a holder for a context's first
 * consumer, and removeListener unregisters it once its last consumer is gone.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutAdapter implements LayoutRegistry {
    public final WindowLayoutComponent component;
    public final ReentrantLock lock = new ReentrantLock();
    public final LinkedHashMap contextListeners = new LinkedHashMap();
    /**
     * Maps each consumer to its context, so removeListener can find the holder from the consumer
     * alone.
     */
    public final LinkedHashMap consumerContexts = new LinkedHashMap();

    public WindowLayoutAdapter(WindowLayoutComponent component) {
        this.component = component;
    }

    @Override
    public final void addListener(Context context, CallbackExecutor executor, LayoutConsumer consumer) {
        this.lock.lock();
        try {
            LayoutListenerHolder holder = (LayoutListenerHolder) this.contextListeners.get(context);
            Map consumerMap = this.consumerContexts;
            if (holder != null) {
                holder.addConsumer(consumer);
                consumerMap.put(consumer, context);
            } else {
                holder = null;
            }
            // One component listener is shared by all consumers of a context
            if (holder == null) {
                LayoutListenerHolder newHolder = new LayoutListenerHolder(context);
                this.contextListeners.put(context, newHolder);
                consumerMap.put(consumer, context);
                newHolder.addConsumer(consumer);
                // The holder is registered with the component only after it is stored and holds
                // its first consumer, all under the adapter lock.
                this.component.addWindowLayoutInfoListener(context, newHolder);
            }
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public final void removeListener(LayoutConsumer listener) {
        Map listenerMap = this.contextListeners;
        Map contextMap = this.consumerContexts;
        this.lock.lock();
        try {
            Context context = (Context) contextMap.get(listener);
            // A consumer that was never added, or was already removed, finds no context and
            // nothing changes.
            if (context != null) {
                LayoutListenerHolder holder = (LayoutListenerHolder) listenerMap.get(context);
                if (holder != null) {
                    Set consumers = holder.consumers;
                    ReentrantLock holderLock = holder.lock;
                    // Removal from the holder's consumer set also happens under the holder's own
                    // lock.
                    holderLock.lock();
                    try {
                        consumers.remove(listener);
                    } finally {
                        holderLock.unlock();
                    }
                    contextMap.remove(listener);
                    // When the last consumer leaves, the holder is dropped and unregistered, so a
                    // later addListener for the same context builds a new one.
                    if (consumers.isEmpty()) {
                        listenerMap.remove(context);
                        this.component.removeWindowLayoutInfoListener(holder);
                    }
                }
            }
        } finally {
            this.lock.unlock();
        }
    }
}
