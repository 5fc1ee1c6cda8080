/*
 * A single getter that returns the scope's context as a Combinator.
 */
package unnamed;

public interface CoroutineScope {
    Combinator getCoroutineContext();
}
