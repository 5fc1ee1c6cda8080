/*
 * Registers itself under ByteStrings.INTERCEPTOR_KEY at construction, so get with that key returns
 * the dispatcher.
 */
package unnamed;

/** A dispatcher is a context holding itself as its interceptor. */
public class Dispatcher extends ContextMap {
    public Dispatcher() {
        super(0);
        this.elements.put(ByteStrings.INTERCEPTOR_KEY, this);
    }
}
