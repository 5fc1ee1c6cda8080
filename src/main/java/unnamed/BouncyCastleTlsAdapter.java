/*
 * Adapts TLS sockets from the Bouncy Castle JSSE provider: a one-time class probe at load time
 * decides isAvailable, and the ALPN getter casts the socket to BCSSLSocket, so it should only be
 * given such sockets.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.jsse.BCSSLParameters;
import org.bouncycastle.jsse.BCSSLSocket;

public final class BouncyCastleTlsAdapter implements TlsSocketAdapter {
  public static final SocketHelper helper = new SocketHelper();

  public static final boolean bouncyCastleAvailable;

  static {
    boolean available;
    try {
      // Passing false for initialization only checks that the provider class can be loaded,
      // without running its static setup; a missing class leaves the flag false.
      Class.forName(
          "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider",
          false,
          Closeables.class.getClassLoader());
      available = true;
    } catch (ClassNotFoundException e) {
      available = false;
    }
    bouncyCastleAvailable = available;
  }

  @Override
  public boolean isCompatible(javax.net.ssl.SSLSocket actual) {
    return false;
  }

  @Override
  public String getApplicationProtocol(SSLSocket sslSocket) {
    String alpnProtocol = ((BCSSLSocket) sslSocket).getApplicationProtocol();
    // An absent and an empty negotiated protocol both become null, so callers need only one check
    // for "no ALPN result".
    return alpnProtocol != null && !alpnProtocol.equals("") ? alpnProtocol : null;
  }

  @Override
  public void setApplicationProtocols(SSLSocket sslSocket, String hostname,
                                      List protocols, ByteString flag) {
    if (isCompatible(sslSocket)) {
      BCSSLSocket bcSSLSocket = (BCSSLSocket) sslSocket;
      BCSSLParameters bcSSLParameters = bcSSLSocket.getParameters();
      Singleton singleton = Singleton.INSTANCE;
      bcSSLParameters.setApplicationProtocols((String[]) ProfileParser.copyOf(protocols).toArray(new String[0]));
      bcSSLSocket.setParameters(bcSSLParameters);
    }
  }

  @Override
  public boolean isAvailable() {
    return bouncyCastleAvailable;
  }
}
