/*
 * Exposes the Java Class behind a reference through javaClass.
 */
package unnamed;

/** A class reference. */
public interface TypeRef {
    Class javaClass();
}
