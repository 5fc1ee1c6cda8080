/*
 * A single mutable static int that starts at zero.
 */
package unnamed;

public final class DebugConfig {
    public static int stackTraceMode;
}
