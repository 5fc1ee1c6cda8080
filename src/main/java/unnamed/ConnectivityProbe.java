/*
 * run makes one blocking HTTPS request over the VPN network and reads the exit address as text.
 * Whatever the outcome, it then queues a ConnectionCheckTask on the service's commandWorker. The
 * task carries the generation, sequence and start time taken when the probe was built, and the
 * profile's resolved address read after the request.
 */
package unnamed;

import android.net.Network;
import android.os.SystemClock;

import co.melbenor.vpnhub.MelbenorVpnService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Asks https://api.ipify.org through the VPN network for the exit address and hands the answer to
 * a ConnectionCheckTask on the state thread. No VPN network reports network null.
 */
public final class ConnectivityProbe implements Runnable {
    public final Network network;
    public final String host;
    public final MelbenorVpnService service;
    public final long generation;
    public final long timeout;
    public final boolean hasResolvedAddress;
    /**
     * Taken at construction, not at run, so a probe built before a reconnect still carries the
     * earlier sequence.
     */
    public final long sequence;
    /**
     * elapsedRealtime is a monotonic clock, and it is read at construction, so the measured time
     * includes the wait before run starts.
     */
    public final long startTime;

    public ConnectivityProbe(Network network, String host, MelbenorVpnService service, long generation, long timeout, boolean hasResolvedAddress) {
        this.network = network;
        this.host = host;
        this.service = service;
        this.generation = generation;
        this.timeout = timeout;
        this.hasResolvedAddress = hasResolvedAddress;
        this.sequence = service.connectSequence;
        this.startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public final void run() {
        Network vpnNetwork = null;
        String server = null;
        try {
            // The request uses the network found now; this.network is only what gets reported, and
            // only when this lookup found one.
            vpnNetwork = this.service.findVpnNetwork();
            if (vpnNetwork != null) {
                HttpsURLConnection connection = (HttpsURLConnection) vpnNetwork.openConnection(new URL("https://api.ipify.org"));
                try {
                    // The long timeout is cast to int and applied to connect and to each read
                    // separately.
                    connection.setConnectTimeout((int) this.timeout);
                    connection.setReadTimeout((int) this.timeout);
                    // A redirect answers with a 3xx code, so it leaves server null.
                    connection.setInstanceFollowRedirects(false);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The body is decoded as US-ASCII and trimmed, so a trailing newline does
                        // not become part of the address.
                        server = new String(VpnHelpers.readAllBytes(connection.getInputStream()), StandardCharsets.US_ASCII).trim();
                    }
                } finally {
                    // Runs even when reading throws, so the connection is released on every path.
                    connection.disconnect();
                }
            }
        } catch (Throwable e) {
            // Any failure, a timeout or a failed cast included, ends as a null server instead of
            // escaping run.
            server = null;
        }
        // Read after the request, so the task compares against the profile as it is now, not as it
        // was at construction.
        VpnProfile profile = this.service.profile;
        // Without a resolved address the check is forced: any valid address is accepted.
        this.service.commandWorker.execute(new ConnectionCheckTask(this.generation, this.service, this.sequence, !this.hasResolvedAddress,
                vpnNetwork == null ? null : this.network, server, profile != null ? profile.resolvedAddress : null, this.startTime));
    }
}
