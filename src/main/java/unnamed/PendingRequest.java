/*
 * A mutable holder for one request id, defaulting to 0.
 */
package unnamed;

public final class PendingRequest {
    public long id;
}
