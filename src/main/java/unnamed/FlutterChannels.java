package unnamed;

/** Holds the "flutter/system" or the "flutter/keyevent" channel, depending on the constructor used. */
public final class FlutterChannels {
  public final AppMetadata channel;

  /**
   * Which channel is opened depends only on the argument type, EngineMessenger or MessageSender.
   */
  public FlutterChannels(EngineMessenger messenger) {
    channel =
        new AppMetadata(messenger, "flutter/system", ByteStrings.CODEC);
  }

  public FlutterChannels(MessageSender messenger) {
    this.channel =
      new AppMetadata(messenger, "flutter/keyevent", ByteStrings.CODEC);
  }
}
