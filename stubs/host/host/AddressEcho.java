// Stand-in for https://api.ipify.org: answers the public address configured for the network that the
// request came through (HostNetwork sends network N's requests from 127.0.0.(N+1)); 404 when none is.
package host;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AddressEcho {
    /** netId → the public address that network shows to the internet. */
    public static final Map<Integer, String> publicAddress = new ConcurrentHashMap<>();

    public static void start() throws Exception {
        HttpsHost.start();
        HttpsHost.handlers.put("api.ipify.org", exchange -> {
            int netId = (exchange.getRemoteAddress().getAddress().getAddress()[3] & 0xff) - 1;
            String address = publicAddress.get(netId);
            // With no address set for the network this answers 404, whereas api.ipify.org always
            // answers the caller's address.
            HttpsHost.reply(exchange, address == null ? 404 : 200,
                    address == null ? new byte[0] : address.getBytes(StandardCharsets.UTF_8));
        });
    }
}
