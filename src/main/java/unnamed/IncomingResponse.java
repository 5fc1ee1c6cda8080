package unnamed;

/** A response being read. */
public interface IncomingResponse {
}
