package unnamed;

/** What a KeyedWeakReference refers to. */
public interface Referent {
}
