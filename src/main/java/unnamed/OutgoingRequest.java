package unnamed;

/** A request being written. */
public interface OutgoingRequest {
}
