/*
 * Holds one shared instance; the class has no state or methods of its own.
 */
package unnamed;

/** Runs what has no dispatcher of its own. */
public final class FallbackExecutor {
    public static final FallbackExecutor INSTANCE = new FallbackExecutor();
}
