/*
 * Bundles the scheduler, resolver and request of one lookup; it only stores them and runs nothing
 * itself.
 */
package unnamed;

/** A lookup request for a resolver, run on a scheduler. */
public final class LookupCall {
    public final TaskScheduler scheduler;
    public final DnsResolver resolver;
    public final LookupRequest request;

    public LookupCall(TaskScheduler scheduler, DnsResolver resolver, LookupRequest request) {
        this.scheduler = scheduler;
        this.resolver = resolver;
        this.request = request;
    }
}
