/*
 * A single shared instance; the class carries no state.
 */
package unnamed;

/** A channel's message codec. */
public final class MessageCodecs {
    public static final MessageCodecs INSTANCE = new MessageCodecs();
}
