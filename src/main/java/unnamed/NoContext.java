package unnamed;

/** The empty context. */
public final class NoContext extends Context2 {
    public static final NoContext INSTANCE = new NoContext();

    public NoContext() {
        super(0);
    }
}
