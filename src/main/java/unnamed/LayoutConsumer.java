/*
 * A single-method callback; the info type is left as Object.
 */
package unnamed;

/** Receives window layout info. */
public interface LayoutConsumer {
    void accept(Object info);
}
