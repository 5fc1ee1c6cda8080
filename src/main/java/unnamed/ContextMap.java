/*
 * An insertion-ordered map from ContextKey to element, tagged with a kind that plus carries over.
 * get looks up one key, fold walks the entries in insertion order, and plus copies both maps into
 * a fresh one, so neither operand changes. The CoroutineContext.Key constants are separate from
 * this map and are for lookups in a Kotlin CoroutineContext.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;

/**
 * A coroutine context: elements by key, not changed once built; plus gives a new context. Also
 * holds the keys Kotlin code looks up in a kotlin.coroutines.CoroutineContext.
 */
public class ContextMap {
    /**
     * An empty map of kind 0.
     */
    public static final ContextMap DEFAULT = new ContextMap(0);
    /**
     * A ContextKey for this map, distinct from the CoroutineContext.Key named job below.
     */
    public static final ContextKey JOB_KEY = new ContextKey();
    /**
     * Each anonymous subclass instance is a unique key object, matched by identity.
     */
    public static final CoroutineContext.Key<ExceptionHandler> exceptionHandler = new CoroutineContext.Key<ExceptionHandler>() {
    };
    public static final CoroutineContext.Key<ProducerChannel<?>> job = new CoroutineContext.Key<ProducerChannel<?>>() {
    };
    /**
     * Reuses the standard library's ContinuationInterceptor.Key instead of a new key, so it
     * matches the standard lookups.
     */
    public static final CoroutineContext.Key<ContinuationInterceptor> interceptor = ContinuationInterceptor.Key;
    public final int kind;
    /**
     * Filled before use, as Dispatcher's constructor does; LinkedHashMap keeps insertion order for
     * fold.
     */
    public final LinkedHashMap elements = new LinkedHashMap();

    public ContextMap(int kind) {
        this.kind = kind;
    }

    public final Object get(ContextKey key) {
        // null when the key is absent.
        return this.elements.get(key);
    }

    /** Applies the operation to acc and each element in turn. */
    public final Object fold(Object acc, Flag operation) {
        Iterator iterator = this.elements.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            // With elements {k1: a, k2: b}, fold(acc0, op) returns op(op(acc0, k1, a), k2, b).
            acc = operation.apply(acc, (ContextKey) entry.getKey(), entry.getValue());
        }
        return acc;
    }

    /** The elements of both; other's win on equal keys. */
    public final ContextMap plus(ContextMap other) {
        // The result takes this map's kind; other's kind is dropped.
        ContextMap sum = new ContextMap(this.kind);
        sum.elements.putAll(this.elements);
        // Putting other second lets its values overwrite: {k: a} plus {k: b} gives {k: b}, and k
        // keeps this map's position.
        sum.elements.putAll(other.elements);
        return sum;
    }

    /** Handles an exception that no coroutine caught. */
    public interface ExceptionHandler extends CoroutineContext.Element {
        void handleException(Throwable exception);
    }
}
