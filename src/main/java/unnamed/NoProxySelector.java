/*
 * Proxy selector that answers every non-null URI with a direct connection, so connections using it
 * bypass any proxy. Reports of failed connections are ignored.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {

    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override
    public void connectFailed(URI uri, SocketAddress socketAddress, IOException iOException) {
    }

    @Override
    public List<Proxy> select(URI uri) {
        if (uri != null) {
            return AtomicHelper.listOf(Proxy.NO_PROXY);
        }
        Checks.throwNpe("uri must not be null");
        return null;
    }
}
