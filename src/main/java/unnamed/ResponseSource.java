package unnamed;

/** Where a response body is read from. */
public interface ResponseSource extends StreamSource {
}
