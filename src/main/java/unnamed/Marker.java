/*
 * Compared by identity only, since equals is not overridden; e.g. new Marker("X", 0) prints "<X>".
 */
package unnamed;

/** A named identity token, printed as <name>; the int is unused. */
public final class Marker {
    public final String name;

    public Marker(String name, int tag) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return "<" + this.name + ">";
    }
}
