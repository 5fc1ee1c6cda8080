/*
 * Declares what a codec provides for one exchange: request headers and a body writer sized by
 * content length, flush, finish and cancel, the response head and body, the response's reported
 * length, and closed state, headers and connection.
 */
package unnamed;

import java.io.IOException;

public interface StreamCodec {
  public RequestBodyWriter createRequestBody(OutgoingRequest request, long contentLength);

  public void writeRequestHeaders(OutgoingRequest request) throws IOException;

  public void flushRequest();

  public void finish();

  public void cancel();

  public ResponseHead openResponseStream(boolean flag);

  public ResponseSource openResponse(IncomingResponse response);

  public long reportedLength(IncomingResponse response);

  public boolean isClosed();

  public HeaderBlock getHeaders();

  public CodecConnection getConnection();
}
