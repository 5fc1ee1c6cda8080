package unnamed;

/**
 * andThen and withContext return a Combinator, so calls can be chained.
 */
public interface Combinator extends kotlin.coroutines.CoroutineContext {
    Object apply(Object obj, Block block);

    Combinator andThen(Combinator combinator);

    Handle2 createHandle(Key2 key);

    Combinator withContext(Key2 key);
}
