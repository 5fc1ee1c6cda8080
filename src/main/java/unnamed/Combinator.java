/*
 * A coroutine context with operations to combine contexts, fold a value through a block and work
 * per key.
 */
package unnamed;

public interface Combinator extends kotlin.coroutines.CoroutineContext {
    Object apply(Object obj, Block block);

    Combinator andThen(Combinator combinator);

    ContextElement createHandle(ContextKey key);

    Combinator withContext(ContextKey key);
}
