// Stand-in for the device's per-network lookups and connections (Robolectric has no network stack
// behind android.net.Network): names resolve through the JVM, and a connection opened through network
// N leaves from 127.0.0.(N+1), so the address-echo stand-in can tell the networks apart.
package host;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(android.net.Network.class)
public class HostNetwork extends ShadowNetwork {
    /** The loopback address that stands for network netId. */
    public static InetAddress sourceOf(int netId) throws IOException {
        return InetAddress.getByAddress(new byte[] {127, 0, 0, (byte) (netId + 1)});
    }

    @Implementation
    protected InetAddress[] getAllByName(String host) throws IOException {
        // Names resolve through the JVM's resolver whatever the network, whereas
        // Network.getAllByName and getByName ask that network's own DNS servers.
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws IOException {
        return InetAddress.getByName(host);
    }

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        // Only HTTPS connections get the network's source address; a plain HTTP connection leaves
        // from the default address, whereas a device's Network sends every connection it opens
        // over that network.
        if (connection instanceof HttpsURLConnection) {
            InetAddress source = sourceOf(getNetId());
            SSLSocketFactory tls = ((HttpsURLConnection) connection).getSSLSocketFactory();
            ((HttpsURLConnection) connection).setSSLSocketFactory(new SSLSocketFactory() {
                @Override public Socket createSocket() throws IOException {
                    Socket socket = tls.createSocket();
                    socket.bind(new InetSocketAddress(source, 0));
                    return socket;
                }
                @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return tls.createSocket(s, host, port, autoClose); }
                @Override public Socket createSocket(String host, int port) throws IOException { return tls.createSocket(host, port, source, 0); }
                @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return tls.createSocket(host, port, local, localPort); }
                @Override public Socket createSocket(InetAddress host, int port) throws IOException { return tls.createSocket(host, port, source, 0); }
                @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return tls.createSocket(host, port, local, localPort); }
                @Override public String[] getDefaultCipherSuites() { return tls.getDefaultCipherSuites(); }
                @Override public String[] getSupportedCipherSuites() { return tls.getSupportedCipherSuites(); }
            });
        }
        return connection;
    }
}
