/*
 * Records only the most recent event; earlier events are overwritten.
 */
package unnamed;

public final class LifecycleStateHolder {
    /** The last event handled. */
    public LifecycleEvent state;

    public final void handleLifecycleEvent(LifecycleEvent event) {
        this.state = event;
    }
}
