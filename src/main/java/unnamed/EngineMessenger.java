/*
 * Adds nothing to MessageSender and only gives that contract another type name.
 */
package unnamed;

public interface EngineMessenger extends MessageSender {
}
