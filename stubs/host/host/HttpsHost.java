// Stand-in for the internet the app reaches by name: one HTTPS server on a loopback address, port 443, that answers
// for updates.example, vpn.example and api.ipify.org (the JVM resolves them through the hosts file
// given by -Djdk.net.hosts.file, and trusts the certificate made by keytool at build time).
// Each stand-in server registers a handler for its host name.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsHost {
    public static final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private static HttpsServer server;

    /** Starts the server once per JVM; handlers can be set at any time. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("host.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Each JVM takes its own loopback address (several runs may share the machine) and points the
        // hosts file and the control-address setting at it.
        InetAddress address = null;
        for (int i = 0; server == null; i++) {
            address = InetAddress.getByAddress(new byte[] {127, 0, (byte) (2 + (ProcessHandle.current().pid() + i) % 250), 1});
            try {
                server = HttpsServer.create(new InetSocketAddress(address, 443), 16);
            } catch (BindException e) {
                if (i > 250) throw e;
            }
        }
        Files.writeString(Paths.get(System.getProperty("jdk.net.hosts.file")),
                "127.0.0.1 localhost\n" + address.getHostAddress() + " updates.example vpn.example api.ipify.org\n"
                // The core's bootstrap hosts, only looked up to become routes that leave the tunnel
                // (VpnService.Builder refuses loopback addresses there); nothing connects to them.
                + "192.0.2.53 dns.service.example\n192.0.2.1 gateway.service.example\n");
        System.setProperty("vpnhub.controlAddress", address.getHostAddress());
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "https-host");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", exchange -> {
            // All three names share one address and port, so only the Host header, with any port
            // suffix dropped, picks the handler; a name with no handler gets 404.
            String name = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            HttpHandler handler = handlers.get(name);
            if (handler == null) reply(exchange, 404, new byte[0]);
            else handler.handle(exchange);
        });
        server.start();
    }

    /** Sends a whole body with its length. */
    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // HttpServer reads -1 as no body and 0 as a chunked body of unknown length, so an empty
        // body is sent as -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
