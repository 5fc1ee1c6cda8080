/*
 * The two process lifecycle events this code reports: pause and stop.
 */
package unnamed;

public enum LifecycleEvent {
    ON_PAUSE,
    ON_STOP
}
