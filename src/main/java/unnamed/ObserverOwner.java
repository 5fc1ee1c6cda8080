/*
 * The null check makes refresh a no-op until a listener is assigned.
 */
package unnamed;

/** Owns a settings observer; refresh tells the listener the settings changed. */
public class ObserverOwner {
    public Runnable listener;

    public void refresh() {
        if (this.listener != null) {
            this.listener.run();
        }
    }
}
