/*
 * Marker interface adding no members beyond those it inherits from Handle.
 */
package unnamed;

public interface WindowLayoutCallback extends Handle {}
