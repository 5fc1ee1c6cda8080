/*
 * Plain mutable fields with no validation; whatever builds the client reads them as they stand.
 */
package unnamed;

import java.net.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

/** Settings of an HttpClient (OkHttp's defaults until set); timeouts in ms. */
public final class ClientBuilder {
    public DnsResolver dns = DnsResolver.SYSTEM;
    public SocketFactory socketFactory = SocketFactory.getDefault();
    public Proxy proxy;
    public boolean followRedirects = true;
    public boolean followSslRedirects = true;
    public boolean retryOnConnectionFailure = true;
    /**
     * A one-element list holding HTTP_1_1.
     */
    public List protocols = ProtocolsUtil.listOfSingle(HttpVersion.HTTP_1_1);
    /**
     * Keeps up to 5 idle connections, each for 5 minutes.
     */
    public ConnectionPoolSettings connectionPool = new ConnectionPoolSettings(5, 5L, TimeUnit.MINUTES);
    public int connectTimeout = 10000;
    public int readTimeout = 10000;
    public int writeTimeout = 10000;
    /**
     * Starts at 0, unlike the other timeouts; in OkHttp a call timeout of 0 means no overall
     * limit.
     */
    public int callTimeout;
}
