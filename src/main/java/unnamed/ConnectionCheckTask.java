package unnamed;

import android.net.Network;
import android.os.SystemClock;

import co.melbenor.vpnhub.MelbenorVpnService;

/**
 * Applies one connectivity check to the service, using values captured when the check was queued.
 */
public final class ConnectionCheckTask implements Runnable {
    public final long generation;
    public final boolean force;
    public final Network network;
    public final MelbenorVpnService service;
    public final long sequence;
    public final String server;
    public final String expected;
    public final long startTime;

    public ConnectionCheckTask(long j, MelbenorVpnService melbenorVpnService, long j2, boolean z, Network network, String str, String str2, long j3) {
        this.generation = j;
        this.service = melbenorVpnService;
        this.sequence = j2;
        this.force = z;
        this.network = network;
        this.server = str;
        this.expected = str2;
        this.startTime = j3;
    }

    @Override
    public final void run() {
        long j = this.generation;
        MelbenorVpnService melbenorVpnService = this.service;
        long j2 = this.sequence;
        boolean z = this.force;
        Network network = this.network;
        String str = this.server;
        String str2 = this.expected;
        long j3 = this.startTime;
        // Results from an outdated session or attempt are ignored
        if (j == melbenorVpnService.connectGeneration && j2 == melbenorVpnService.connectSequence && melbenorVpnService.tunInterface != null && MelbenorVpnService.running) {
            melbenorVpnService.probeInFlight = false;
            // Unforced checks yield to the retry policy; a forced check runs even while deferral
            // is requested.
            if (!z && melbenorVpnService.retryPolicy.shouldDefer(SystemClock.elapsedRealtime())) {
                melbenorVpnService.deferCheck(j);
                return;
            }
            boolean objectsEqual;
            // Success requires the service's current network to equal the one the check ran on; a
            // null network never counts.
            if (network != null && VpnHelpers.objectsEqual(melbenorVpnService.currentNetwork(), network)) {
                objectsEqual = true;
            } else {
                objectsEqual = false;
            }
            // A forced check accepts any server that Closeables.isValid approves; an unforced one
            // needs server to match expected.
            if (objectsEqual && (z ? Closeables.isValid(str) : VpnHelpers.objectsEqual(str, str2))) {
                ConnectionStats connectionStats = melbenorVpnService.stats;
                connectionStats.failureCount = 0;
                connectionStats.retryCount = 0;
                // Handshake time is clamped to at least 1 ms, so an elapsed time of 0 is stored as
                // 1.
                j2 = SystemClock.elapsedRealtime() - j3;
                if (j2 < 1) {
                    j2 = 1;
                }
                melbenorVpnService.handshakeMs = j2;
                TimeGuard timeGuard = melbenorVpnService.timeGuard;
                j2 = SystemClock.elapsedRealtime();
                // Only the first success sets connectedSince, because it is written only while
                // still negative.
                synchronized (timeGuard) {
                    if (timeGuard.connectedSince < 0) {
                        timeGuard.connectedSince = j2;
                    }
                }
                if (z) {
                    melbenorVpnService.connectedServer = str;
                }
                melbenorVpnService.activeNetwork = network;
                melbenorVpnService.currentServer = str;
                melbenorVpnService.connectedAt = SystemClock.elapsedRealtime();
                melbenorVpnService.setState("connected", null);
                // A healthy connection is rechecked after 20000; a failing one after 5000 below.
                melbenorVpnService.scheduleCheck(20000);
                return;
            }
            if (!objectsEqual) {
                melbenorVpnService.resetConnection();
            } else if (str != null) {
                melbenorVpnService.resetConnection();
            }
            // A connection that has shown connected for more than 45000 ms drops back to verifying
            // when a check fails.
            if (VpnHelpers.objectsEqual(MelbenorVpnService.state, "connected") && SystemClock.elapsedRealtime() - melbenorVpnService.connectedAt > 45000) {
                melbenorVpnService.setState("verifying", null);
            }
            // A wrong server fails at once and does not count toward the failure limit.
            if (str != null && (z ? !Closeables.isValid(str) : !str.equals(str2))) {
                melbenorVpnService.currentServer = str;
                melbenorVpnService.fail("exit_mismatch");
                return;
            }
            // The third failure in a row ends the attempt; the count is zeroed only on success.
            if (++melbenorVpnService.stats.failureCount >= 3) {
                melbenorVpnService.fail(objectsEqual ? "probe_unavailable" : "system_vpn_missing");
                return;
            }
            melbenorVpnService.scheduleCheck(5000L);
        }
    }
}
