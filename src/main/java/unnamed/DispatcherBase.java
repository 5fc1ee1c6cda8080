package unnamed;

/** Runs blocks for coroutines. */
public abstract class DispatcherBase {
    public static final Key2 KEY = new Key2();

    public abstract void dispatch(Combinator context, Runnable block);
}
