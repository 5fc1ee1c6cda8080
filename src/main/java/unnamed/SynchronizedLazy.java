package unnamed;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {
    public BooleanBlock initializer;
    public volatile Object _value;
    /**
     * The instance itself is the lock.
     */
    public final Object lock;

    public SynchronizedLazy(BooleanBlock initializer) {
        this.initializer = initializer;
        this._value = SharedState.UNINITIALIZED;
        this.lock = this;
    }

    /**
     * Fast path reads the volatile field without locking. The recheck under the lock ensures the
     * initializer runs at most once. If invoke throws, the value stays uninitialized and the next
     * call tries again.
     */
    public final Object getValue() {
        Object obj;
        Object obj2 = this._value;
        SharedState uninitialized = SharedState.UNINITIALIZED;
        if (obj2 != uninitialized) {
            return obj2;
        }
        synchronized (this.lock) {
            obj = this._value;
            if (obj == uninitialized) {
                BooleanBlock booleanBlock = this.initializer;
                booleanBlock.getClass();
                obj = booleanBlock.invoke();
                this._value = obj;
                // Dropping the initializer lets whatever it references be collected.
                this.initializer = null;
            }
        }
        return obj;
    }

    @Override
    public final String toString() {
        return this._value != SharedState.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
