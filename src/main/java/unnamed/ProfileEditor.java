/*
 * A single-method target receiving one boolean flag.
 */
package unnamed;

/** Target of UpdateTask kind 4. */
public interface ProfileEditor {
    void update(boolean z);
}
