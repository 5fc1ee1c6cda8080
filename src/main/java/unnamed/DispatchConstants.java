/*
 * One shared Marker instance, REUSABLE_CLAIMED, for the dispatch code.
 */
package unnamed;

public final class DispatchConstants {
    public static final Marker REUSABLE_CLAIMED = new Marker("REUSABLE_CLAIMED", 3);
}
