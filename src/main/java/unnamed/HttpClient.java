/*
 * Translates a ClientBuilder's settings into one OkHttpClient at construction and sends requests
 * through it synchronously. DNS goes through the builder's resolver, protocols are mapped by enum
 * constant name, and all four timeouts are read as milliseconds. The OkHttpClient is built once,
 * so reassigning builder fields afterwards has no effect on it.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

/** An HTTP client with the settings of a ClientBuilder; OkHttp makes the calls. */
public final class HttpClient {
    public final OkHttpClient client;

    public HttpClient(ClientBuilder builder) {
        // Held in a final local so the anonymous Dns keeps the resolver present at construction.
        final DnsResolver dns = builder.dns;
        ArrayList<Protocol> protocols = new ArrayList<>();
        for (Object protocol : builder.protocols) {
            // Relies on HttpVersion constant names matching okhttp3.Protocol names; a name
            // Protocol lacks makes valueOf throw IllegalArgumentException.
            protocols.add(Protocol.valueOf(((HttpVersion) protocol).name()));
        }
        // OkHttp's protocols() rejects an unacceptable list, e.g. one containing HTTP_1_0, so a
        // bad builder list fails here.
        this.client = new OkHttpClient.Builder()
                .dns(new Dns() {
                    @Override
                    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                        return dns.lookup(hostname);
                    }
                })
                .socketFactory(builder.socketFactory)
                .proxy(builder.proxy)
                .followRedirects(builder.followRedirects)
                .followSslRedirects(builder.followSslRedirects)
                .retryOnConnectionFailure(builder.retryOnConnectionFailure)
                .protocols(protocols)
                .connectionPool(builder.connectionPool.pool)
                .connectTimeout(builder.connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(builder.readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(builder.writeTimeout, TimeUnit.MILLISECONDS)
                .callTimeout(builder.callTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /** Sends the request; the caller closes the response. */
    public Response execute(HttpRequest request) throws IOException {
        // Blocks the calling thread until the response headers arrive or a timeout fires; failures
        // surface as IOException.
        return this.client.newCall(request.request).execute();
    }
}
