/*
 * Callers walk the chain by calling parent until it returns null.
 */
package unnamed;

public interface Parent {
    /** The calling frame, or null. */
    Parent parent();
}
