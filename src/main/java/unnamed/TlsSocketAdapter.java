/*
 * isCompatible tells whether a socket belongs to this provider; the other methods read and set
 * ALPN protocols on such a socket, and isAvailable reports whether the provider is present.
 */
package unnamed;

import java.util.List;

import javax.net.ssl.SSLSocket;

/** TLS features of one provider's sockets (ALPN). */
public interface TlsSocketAdapter {
    boolean isCompatible(SSLSocket socket);

    String getApplicationProtocol(SSLSocket socket);

    void setApplicationProtocols(SSLSocket socket, String hostname, List protocols, ByteString flag);

    boolean isAvailable();
}
