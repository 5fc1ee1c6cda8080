package unnamed;

/**
 * Exposes ContextMap.DEFAULT as a constant to every implementer.
 */
public interface DefaultsHolder {
   ContextMap DEFAULT = ContextMap.DEFAULT;
}
