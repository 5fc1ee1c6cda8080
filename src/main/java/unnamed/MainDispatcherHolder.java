/*
 * One shared MainDispatcher, created when this class is first initialised.
 */
package unnamed;

public final class MainDispatcherHolder {
    public static final MainDispatcher dispatcher = new MainDispatcher();
}
