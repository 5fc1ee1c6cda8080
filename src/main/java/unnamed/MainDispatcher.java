/*
 * Stateless apart from that self-reference; comparing with immediate is an identity check.
 */
package unnamed;

/** The main-thread dispatcher; it already runs immediately where it is, so immediate is itself. */
public final class MainDispatcher {
    public final MainDispatcher immediate = this;
}
