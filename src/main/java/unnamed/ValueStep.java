/*
 * Ends a chain of CoroutineIntrinsics checks at the first failure. getValue always answers null,
 * and filter returns this same object without running its predicate. The failed value, message,
 * context and kind therefore reach the end of the chain unchanged.
 */
package unnamed;

/** A value that failed a check: it yields no value, and further checks keep it failed. */
public final class ValueStep extends CoroutineIntrinsics {
    public final Object value;
    public final String message;
    public final ContextMap context;
    public final int kind;

    public ValueStep(Object value, String message, ContextMap context, int kind) {
        this.value = value;
        this.message = message;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final Object getValue() {
        return null;
    }

    @Override
    public final CoroutineIntrinsics filter(String message, Predicate predicate) {
        return this;
    }
}
