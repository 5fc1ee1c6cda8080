/*
 * invoke ignores kind and builds a new EncryptedStore on every call; owner must be a Context, or
 * the cast throws ClassCastException.
 */
package unnamed;

import android.content.Context;

/** Lazy initializer; kind 3, the only one used, creates the activity's encrypted store. */
public final class EncryptedStoreInitializer implements ValueBlock {
    public final int kind;
    public final Object owner;

    public EncryptedStoreInitializer(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        return new EncryptedStore((Context) this.owner);
    }
}
