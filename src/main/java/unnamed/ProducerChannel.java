/*
 * A channel that is also a coroutine context element keyed as the job, so it can be found in a
 * context under that key. The other element operations delegate to Kotlin's default Element
 * implementations, which treat it as a single-element context.
 */
package unnamed;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/** A producer's channel; as the producer's job it is the context element under ContextMap.job. */
public class ProducerChannel<E> implements CoroutineContext.Element {
    public boolean closed;
    public CloseHandler closeHandler;

    /** The handler runs when the channel closes, or at once if it already has. */
    public final void onClose(CloseHandler handler) {
        // Only one handler is kept; a second call replaces the first.
        this.closeHandler = handler;
        // Registration after close still runs the handler, at once and with a null cause.
        if (this.closed) {
            handler.invoke(null);
        }
    }

    @Override
    public final CoroutineContext.Key<?> getKey() {
        // Under the job key, adding this to a context replaces any other element with that key.
        return ContextMap.job;
    }

    @Override
    public final <T extends CoroutineContext.Element> T get(CoroutineContext.Key<T> key) {
        return CoroutineContext.Element.DefaultImpls.get(this, key);
    }

    @Override
    public final <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return CoroutineContext.Element.DefaultImpls.fold(this, initial, operation);
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return CoroutineContext.Element.DefaultImpls.minusKey(this, key);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return CoroutineContext.Element.DefaultImpls.plus(this, context);
    }
}
