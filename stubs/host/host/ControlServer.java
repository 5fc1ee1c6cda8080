// Stand-in for the control server https://vpn.example (the lease API): POST /api/connections/renew and
// /api/connections/recover with the stored lease identity ({"leaseId","nodeId","userId","deviceId"}) and
// the X-Device-Token header. It answers 200 with the lease's profile for the same lease and
// node with a new expiry (an hour on), or refuses: 403 for a lease marked refused, 401 without a device token, 400 for
// a body it cannot read. Each request is recorded ("renew <token> <body>") and printed.
package host;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class ControlServer {
    /** The node every lease runs on: its host and its exit address. */
    public static final String HOST = "relay.vpn.example";
    public static final String EXIT_ADDRESS = "198.51.100.10";
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    public static final Set<String> refused = ConcurrentHashMap.newKeySet();

    public static void start() throws Exception {
        HttpsHost.start();
        HttpsHost.handlers.put("vpn.example", exchange -> {
            String action = exchange.getRequestURI().getPath().replaceFirst("^/api/connections/", "");
            String token = exchange.getRequestHeaders().getFirst("X-Device-Token");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(action + " " + token + " " + body);
            System.out.println("  [vpn.example] " + action + " " + token + " " + body);
            try {
                JSONObject lease = new JSONObject(body);
                int status = !action.matches("renew|recover") ? 404 : token == null ? 401
                        : refused.contains(lease.getString("leaseId")) ? 403 : 200;
                HttpsHost.reply(exchange, status, status != 200 ? new byte[0] : new JSONObject()
                        .put("leaseId", lease.getString("leaseId")).put("nodeId", lease.getString("nodeId"))
                        .put("host", HOST).put("resolvedAddress", EXIT_ADDRESS)
                        .put("expiresAt", System.currentTimeMillis() + 3600000L)
                        .put("config", new JSONObject().put("log", new JSONObject().put("level", "warn")))
                        .toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                HttpsHost.reply(exchange, 400, new byte[0]);
            }
        });
    }
}
