/*
 * Holds one shared BaseDispatcher, created when the class is first initialized.
 */
package unnamed;

public final class DispatcherDefaults {
    public static final BaseDispatcher defaultDispatcher = new BaseDispatcher();
}
