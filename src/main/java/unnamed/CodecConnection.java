package unnamed;

/** The connection an exchange runs on. */
public interface CodecConnection {
}
