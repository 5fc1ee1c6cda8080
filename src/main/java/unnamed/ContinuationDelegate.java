package unnamed;

/** A continuation that is resumed through a dispatcher. */
public abstract class ContinuationDelegate {
}
