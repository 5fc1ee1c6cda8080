package unnamed;

/** Response trailers. */
public interface HeaderBlock {
}
