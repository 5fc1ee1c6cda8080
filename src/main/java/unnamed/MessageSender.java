package unnamed;

/** Sends channel messages to the Flutter side. */
public interface MessageSender {
}
