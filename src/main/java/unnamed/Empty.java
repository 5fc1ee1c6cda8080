/*
 * One shared Dispatcher, already registered as its own interceptor.
 */
package unnamed;

public final class Empty {
    public static final Dispatcher DEFAULT = new Dispatcher();
}
