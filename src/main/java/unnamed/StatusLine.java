/*
 * Immutable value set once by the constructor; code holds the numeric status, for example 404, and
 * message holds the reason text that follows it.
 */
package unnamed;

/** An HTTP response status line. */
public final class StatusLine {
    public final HttpVersion protocol;
    public final int code;
    public final String message;

    public StatusLine(HttpVersion protocol, int code, String message) {
        this.protocol = protocol;
        this.code = code;
        this.message = message;
    }
}
