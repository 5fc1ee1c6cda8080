/*
 * A stateless type with one shared DEFAULT instance.
 */
package unnamed;

public final class Protocols {
    public static final Protocols DEFAULT = new Protocols();
}
