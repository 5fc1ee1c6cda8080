package unnamed;

/** The status line and headers of a response. */
public interface ResponseHead {
}
