/*
 * Marker subtype of DataEndpoint that declares no members of its own.
 */
package unnamed;

public interface SinkEndpoint extends DataEndpoint {}
