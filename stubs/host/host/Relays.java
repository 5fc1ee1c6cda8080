// Stand-in for the relays that the app's probe measures: a TCP listener on port 24443 at each relay
// address (RelayProbe.servers, pointed at loopback addresses by -Dvpnhub.relayNet) that accepts and closes.
package host;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardSocketOptions;

import unnamed.RelayProbe;

public final class Relays {
    private static boolean started;

    /** Starts the listeners once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) return;
        for (Object address : RelayProbe.servers.values()) {
            ServerSocket server = new ServerSocket();
            // Several runs may share the machine: each accepts on the same addresses.
            server.setOption(StandardSocketOptions.SO_REUSEPORT, true);
            server.bind(new InetSocketAddress(InetAddress.getByName((String) address), 24443));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        // Accepts and closes at once with no bytes exchanged, so only the time to
                        // connect can be measured.
                        server.accept().close();
                    } catch (Exception e) {
                        return;
                    }
                }
            }, "relay " + address);
            accept.setDaemon(true);
            accept.start();
        }
        started = true;
    }
}
