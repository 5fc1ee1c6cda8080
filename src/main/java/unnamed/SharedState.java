/*
 * All fields are static, so the whole process shares one cache. UNINITIALIZED is meaningful only
 * by identity, as an instance that no other code holds.
 */
package unnamed;

/** The not-yet-computed marker of SynchronizedLazy, and the location lookup's cache and lock. */
public final class SharedState {
    public static final SharedState UNINITIALIZED = new SharedState();
    public static final Object LOCK = new Object();
    public static String cachedNetworkKey;
    public static long cachedAt;
    /** The country code of the last lookup. */
    public static String cachedCountryCode;
}
