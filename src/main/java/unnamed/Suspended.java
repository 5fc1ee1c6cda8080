/*
 * Caches Kotlin's suspension marker once, so callers can compare a result to it by identity to
 * detect suspension.
 */
package unnamed;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class Suspended {
    /** The same marker Kotlin's suspend functions return. */
    public static final Object COROUTINE_SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();
}
