/*
 * Reads the processor count once, when the class is initialized; later changes are not seen.
 */
package unnamed;

public final class CoroutineSystemProps {
    public static final int availableProcessors = Runtime.getRuntime().availableProcessors();
}
