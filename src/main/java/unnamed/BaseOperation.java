package unnamed;

import kotlin.jvm.internal.Lambda;

public abstract class BaseOperation extends Lambda implements Handle {
    /**
     * Every operation is a lambda of arity 0.
     */
    protected BaseOperation() {
        super(0);
    }
}
