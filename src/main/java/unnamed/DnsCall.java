/*
 * An immutable bundle of three references, each fixed at construction; none is checked for null.
 */
package unnamed;

/** A DNS request with the protocols and event listeners to use. */
public final class DnsCall {
    public final Protocols protocols;
    public final EventListenerFactory listenerFactory;
    public final DnsRequest request;

    public DnsCall(Protocols protocols, EventListenerFactory listenerFactory, DnsRequest request) {
        this.protocols = protocols;
        this.listenerFactory = listenerFactory;
        this.request = request;
    }
}
