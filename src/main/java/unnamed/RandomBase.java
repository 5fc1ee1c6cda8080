/*
 * Abstract base whose constructor accepts a flags value, ignores it and keeps no state.
 */
package unnamed;

/** Base of the platform random sources. */
public abstract class RandomBase {
    public RandomBase(int flags) {
    }
}
