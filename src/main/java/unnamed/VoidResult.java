/*
 * Holds one eagerly created INSTANCE; the class has no state or behavior.
 */
package unnamed;

public final class VoidResult {
    public static final VoidResult INSTANCE = new VoidResult();
}
