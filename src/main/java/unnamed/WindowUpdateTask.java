package unnamed;

import java.io.IOException;

public final class WindowUpdateTask implements BooleanBlock {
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
    MultiplexedConnection connection = this.connection;
    int streamId = this.streamId;
    int increment = this.increment;
    // If the window update cannot be written, the whole connection is closed rather than just the
    // stream, with PROTOCOL_ERROR passed as both codes.
    try {
      connection.frameWriter.windowUpdate(streamId, increment, true);
    } catch (IOException e) {
      StreamErrorCode errorCode = StreamErrorCode.PROTOCOL_ERROR;
      connection.close(errorCode, errorCode, e);
    }
    return VoidResult.INSTANCE;
  }
}
