/*
 * An immutable record of one lease call; externalConfig separates the external case from an
 * ordinary renewal or recovery.
 */
package unnamed;

/** One lease call: renew or recover ("external" for an external profile, which has no lease). */
public final class LeaseRequest {
    /**
     * The call kind as text, e.g. "external".
     */
    public final String action;
    /** The reason shown while recovering without an answer. */
    public final Object detail;
    /** The external profile's core config; null for a lease. */
    public final Object externalConfig;

    public LeaseRequest(String action, Object detail, Object externalConfig) {
        this.action = action;
        this.detail = detail;
        this.externalConfig = externalConfig;
    }
}
