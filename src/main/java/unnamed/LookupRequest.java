/*
 * An empty request type; instances carry no data.
 */
package unnamed;

public final class LookupRequest {
}
