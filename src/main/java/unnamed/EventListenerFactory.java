/*
 * NONE is a shared instance; the class itself declares no behavior.
 */
package unnamed;

public final class EventListenerFactory {
    /** Listens to nothing. */
    public static final EventListenerFactory NONE = new EventListenerFactory();
}
