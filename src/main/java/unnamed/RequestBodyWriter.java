package unnamed;

/** Where a request body is written. */
public interface RequestBodyWriter extends SinkEndpoint {
}
