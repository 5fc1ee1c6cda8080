/*
 * Pairs the outcome with the request that produced it; denied and profile are independent fields,
 * so readers check both.
 */
package unnamed;

/** The control server's answer to a lease call: refused, a fresh profile, or neither (no answer). */
public final class LeaseOutcome {
    public final LeaseRequest request;
    public final boolean denied;
    public final VpnProfile profile;

    public LeaseOutcome(LeaseRequest request, boolean denied, VpnProfile profile) {
        this.request = request;
        this.denied = denied;
        this.profile = profile;
    }
}
