/*
 * Computes a value once, on the first getValue call, using double-checked locking on this
 * instance. The initializer is then dropped so it can be garbage collected.
 */
package unnamed;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {
    public ValueBlock initializer;
    public volatile Object _value;
    public final Object lock;

    public SynchronizedLazy(ValueBlock initializer) {
        this.initializer = initializer;
        this._value = SharedState.UNINITIALIZED;
        this.lock = this;
    }

    public final Object getValue() {
        Object value;
        Object current = this._value;
        SharedState uninitialized = SharedState.UNINITIALIZED;
        // The volatile read lets calls after initialization skip locking. The second check inside
        // the lock stops two threads from both invoking the block.
        if (current != uninitialized) {
            return current;
        }
        synchronized (this.lock) {
            value = this._value;
            if (value == uninitialized) {
                ValueBlock block = this.initializer;
                block.getClass();
                value = block.invoke();
                this._value = value;
                this.initializer = null;
            }
        }
        return value;
    }

    @Override
    public final String toString() {
        // Does not trigger initialization. It only reports a value that already exists.
        return this._value != SharedState.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
