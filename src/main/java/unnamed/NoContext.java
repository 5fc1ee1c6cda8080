/*
 * A shared ContextMap built with argument 0 and no elements added.
 */
package unnamed;

/** The empty context. */
public final class NoContext extends ContextMap {
    public static final NoContext INSTANCE = new NoContext();

    public NoContext() {
        super(0);
    }
}
