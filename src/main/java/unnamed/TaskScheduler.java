/*
 * Holds one eagerly created SHARED instance; the class has no state or behavior.
 */
package unnamed;

public final class TaskScheduler {
    public static final TaskScheduler SHARED = new TaskScheduler();
}
