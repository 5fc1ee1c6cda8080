package unnamed;

/** The key of a Context2 element, compared by identity. */
public final class Key2 {
    public static final Key2 KEY = new Key2();
}
