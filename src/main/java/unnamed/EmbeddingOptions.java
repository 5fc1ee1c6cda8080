/*
 * Holds a name, an enabled flag and a full name made by appending the suffix to a prefix; the two
 * shorter constructors use the fixed Flutter Android embedding package prefix.
 */
package unnamed;

public final class EmbeddingOptions {
    public final String fullName;
    public final String name;
    public final boolean enabled;

    public EmbeddingOptions(String name, String suffix) {
        this(name, suffix, "io.flutter.embedding.android.", true);
    }

    /**
     * The int argument is ignored; it only selects this overload, which sets enabled to false.
     */
    public EmbeddingOptions(int unused, String name, String suffix) {
        this(name, suffix, "io.flutter.embedding.android.", false);
    }

    public EmbeddingOptions(String name, String suffix, String prefix, boolean enabled) {
        this.name = name;
        this.fullName = prefix.concat(suffix);
        this.enabled = enabled;
    }
}
