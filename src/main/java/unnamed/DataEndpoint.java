/*
 * Declares nothing, so a type that implements it gains no methods.
 */
package unnamed;

public interface DataEndpoint {
}
