/*
 * Handles the outcome of one connection probe for the VPN service, using values captured when the
 * probe started. It drops the result if the generation, sequence, tunnel interface or running flag
 * no longer match. On success it marks the service connected and checks again in 20 seconds.
 * Otherwise it counts a failure, fails the service on a server mismatch or a third failure in a
 * row, and else checks again in 5 seconds.
 */
package unnamed;

import android.net.Network;
import android.os.SystemClock;

import co.melbenor.vpnhub.MelbenorVpnService;

public final class ConnectionCheckTask implements Runnable {
    public final long generation;
    public final boolean force;
    public final Network network;
    public final MelbenorVpnService service;
    public final long sequence;
    public final String server;
    public final String expected;
    public final long startTime;

    public ConnectionCheckTask(long generation, MelbenorVpnService service, long sequence, boolean force, Network network, String server, String expected, long startTime) {
        this.generation = generation;
        this.service = service;
        this.sequence = sequence;
        this.force = force;
        this.network = network;
        this.server = server;
        this.expected = expected;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        MelbenorVpnService melbenorVpnService = this.service;
        // Results from an outdated session or attempt are ignored
        if (generation == melbenorVpnService.connectGeneration && sequence == melbenorVpnService.connectSequence && melbenorVpnService.tunInterface != null && MelbenorVpnService.running) {
            melbenorVpnService.probeInFlight = false;
            // While the retry policy says to wait, a non-forced result goes back to deferCheck.
            // Forced results skip this gate.
            if (!force && melbenorVpnService.retryPolicy.shouldDefer(SystemClock.elapsedRealtime())) {
                melbenorVpnService.deferCheck(generation);
                return;
            }
            boolean sameNetwork;
            // sameNetwork is true only when the probe's network is non-null and still equals the
            // service's current network.
            if (network != null && VpnHelpers.objectsEqual(melbenorVpnService.currentNetwork(), network)) {
                sameNetwork = true;
            } else {
                sameNetwork = false;
            }
            // The success rule: a forced probe needs a server that Closeables.isValid accepts, and
            // a normal probe needs the reported server to match the expected one.
            if (sameNetwork && (force ? Closeables.isValid(server) : VpnHelpers.objectsEqual(server, expected))) {
                ConnectionStats connectionStats = melbenorVpnService.stats;
                connectionStats.failureCount = 0;
                connectionStats.retryCount = 0;
                // The time since the probe started, never less than 1 ms. For example, a probe
                // that starts and ends in the same millisecond stores 1, not 0.
                long handshakeMs = SystemClock.elapsedRealtime() - startTime;
                if (handshakeMs < 1) {
                    handshakeMs = 1;
                }
                melbenorVpnService.handshakeMs = handshakeMs;
                TimeGuard timeGuard = melbenorVpnService.timeGuard;
                long now = SystemClock.elapsedRealtime();
                synchronized (timeGuard) {
                    // connectedSince is set only while it is negative, and it is read and written
                    // under the guard's lock. Later successes therefore keep the first connect
                    // time.
                    if (timeGuard.connectedSince < 0) {
                        timeGuard.connectedSince = now;
                    }
                }
                if (force) {
                    melbenorVpnService.connectedServer = server;
                }
                melbenorVpnService.activeNetwork = network;
                melbenorVpnService.currentServer = server;
                melbenorVpnService.connectedAt = SystemClock.elapsedRealtime();
                melbenorVpnService.setState("connected", null);
                melbenorVpnService.scheduleCheck(20000);
                return;
            }
            // A network change, or a reply from a server on the same network, resets the
            // connection. The same network with a null server does not.
            if (!sameNetwork) {
                melbenorVpnService.resetConnection();
            } else if (server != null) {
                melbenorVpnService.resetConnection();
            }
            // If a failed check comes more than 45 seconds after the service became connected, the
            // state drops back to verifying.
            if (VpnHelpers.objectsEqual(MelbenorVpnService.state, "connected") && SystemClock.elapsedRealtime() - melbenorVpnService.connectedAt > 45000) {
                melbenorVpnService.setState("verifying", null);
            }
            // A reported server that fails the success rule ends the attempt at once with
            // exit_mismatch and records the server that was seen.
            if (server != null && (force ? !Closeables.isValid(server) : !server.equals(expected))) {
                melbenorVpnService.currentServer = server;
                melbenorVpnService.fail("exit_mismatch");
                return;
            }
            // Success resets failureCount to 0, so the third failure in a row (1, 2, 3) fails the
            // service. The reason given depends on whether the network still matched.
            if (++melbenorVpnService.stats.failureCount >= 3) {
                melbenorVpnService.fail(sameNetwork ? "probe_unavailable" : "system_vpn_missing");
                return;
            }
            melbenorVpnService.scheduleCheck(5000L);
        }
    }
}
