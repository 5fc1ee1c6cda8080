package unnamed;

/** An element of a Combinator. */
public interface ContextElement {
}
