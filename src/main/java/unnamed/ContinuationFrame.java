package unnamed;

/** A continuation seen as a stack frame. */
public interface ContinuationFrame {
}
