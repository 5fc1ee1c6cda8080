/*
 * Sends one flow-control window update for a stream through a multiplexed connection's frame
 * writer, and closes the whole connection with PROTOCOL_ERROR if the write fails.
 */
package unnamed;

import java.io.IOException;

public final class WindowUpdateTask implements ValueBlock {
  public final MultiplexedConnection connection;
  public final int streamId;
  public final int increment;

  public WindowUpdateTask(MultiplexedConnection connection, int streamId, int increment) {
    this.connection = connection;
    this.streamId = streamId;
    this.increment = increment;
  }

  @Override
  public final Object invoke() {
    try {
      this.connection.frameWriter.windowUpdate(this.streamId, this.increment, true);
    } catch (IOException e) {
      this.connection.close(StreamErrorCode.PROTOCOL_ERROR, StreamErrorCode.PROTOCOL_ERROR, e);
    }
    // Returns the same empty result whether or not the write succeeded.
    return VoidResult.INSTANCE;
  }
}
