/*
 * One mutable field that starts at -1 until a connection time is recorded.
 */
package unnamed;

/** When the session first connected (elapsedRealtime ms); negative until then. */
public final class TimeGuard {
    public long connectedSince = -1;
}
