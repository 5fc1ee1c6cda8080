package unnamed;

/**
 * Exposes Context2.DEFAULT as a constant to every implementer.
 */
public interface DefaultsHolder {
   Context2 DEFAULT = Context2.DEFAULT;
}
