package unnamed;

public final class ValueResult extends CoroutineIntrinsics {
    public final ContextMap context;
    public final int kind;
    public final Object value;

    public ValueResult(Object value, int kind, ContextMap context) {
        super();
        // Dereferences value so a null value fails here with a NullPointerException.
        value.getClass();
        // A kind of zero is rejected; throw null raises a NullPointerException.
        if (kind == 0) {
            throw null;
        }
        this.value = value;
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final Object getValue() {
        return this.value;
    }

    // Keeps this result when the predicate accepts the value, otherwise wraps the value in a new step
    @Override
    public final CoroutineIntrinsics filter(String str, Predicate predicate) {
        Object obj = this.value;
        if (((Boolean) predicate.test(obj)).booleanValue()) {
            return this;
        }
        return new ValueStep(obj, str, this.context, this.kind);
    }
}
