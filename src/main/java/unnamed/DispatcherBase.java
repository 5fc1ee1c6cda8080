/*
 * Subclasses implement dispatch; KEY is a single ContextKey shared by the whole class.
 */
package unnamed;

/** Runs blocks for coroutines. */
public abstract class DispatcherBase {
    public static final ContextKey KEY = new ContextKey();

    public abstract void dispatch(Combinator context, Runnable block);
}
