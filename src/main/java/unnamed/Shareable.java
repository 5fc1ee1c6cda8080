/*
 * Marker interface: a Handle subtype that declares no members.
 */
package unnamed;

public interface Shareable extends Handle {
}
