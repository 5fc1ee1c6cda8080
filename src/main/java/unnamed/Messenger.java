/*
 * Adds nothing to MessageSender; it is a second name for the same contract.
 */
package unnamed;

public interface Messenger extends MessageSender {
}
