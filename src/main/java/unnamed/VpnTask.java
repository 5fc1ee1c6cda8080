/*
 * Dispatches one scheduled step of the VPN service by action code: timeouts, starting a
 * connectivity probe, starting the core, revalidation, reconnect attempts and, for any other code,
 * reacting to a network change. Codes 1 and 2 compare the task's generation with the service's
 * connectGeneration, and the default compares it with networkEventId. A mismatch does nothing, so
 * a task queued before a newer attempt or network event cannot act on the newer state. The task
 * reads and writes the service's fields directly.
 */
package unnamed;

import android.net.Network;
import android.os.SystemClock;

import co.melbenor.vpnhub.MelbenorVpnService;

import java.util.concurrent.Future;

/** Runs one of the VPN service's scheduled actions, chosen by {@code action}, for a given generation. */
public final class VpnTask implements Runnable {
    public final int action;
    public final long generation;
    public final MelbenorVpnService service;

    public VpnTask(long generation, MelbenorVpnService service, int action) {
        this.action = action;
        this.generation = generation;
        this.service = service;
    }

    @Override
    public final void run() {
        int action = this.action;
        String resolvedAddress = null;
        switch (action) {
            // Codes 0 and 5 both pass the generation to handleTimeout.
            case 0:
                service.handleTimeout(this.generation);
                return;
            case 1:
                long generation = this.generation;
                // A probe starts only when all of these hold: the attempt is current, the service
                // is running, it is not yet connected, no core start is pending and no probe is
                // already in flight.
                if (generation == service.connectGeneration && generation == service.connectGeneration && MelbenorVpnService.running && !service.connected && !service.startPending && !service.probeInFlight) {
                    VpnProfile vpnProfile = service.profile;
                    if (vpnProfile != null) {
                        resolvedAddress = vpnProfile.resolvedAddress;
                    }
                    // Tells the probe whether the profile already has a resolved server address;
                    // with no profile this is false.
                    boolean hasResolvedAddress = resolvedAddress != null;
                    VpnProfile probeProfile = service.profile;
                    if (probeProfile != null) {
                        String host = probeProfile.host;
                        Network activeNetwork = service.probeNetwork();
                        long probeTimeout = service.probeTimeout;
                        // Set before the probe is submitted, so a second action-1 task for the
                        // same generation sees it and returns without starting another probe.
                        service.probeInFlight = true;
                        service.executor.execute(new ConnectivityProbe(activeNetwork, host, service, generation, probeTimeout, hasResolvedAddress));
                        return;
                    }
                    return;
                }
                return;

            case 2:
                // A stale generation, a stopped service or an existing connection makes the start
                // a no-op; startPending is cleared only after this check passes.
                if (this.generation != service.connectGeneration || !MelbenorVpnService.running || service.connected) {
                    return;
                }
                service.startPending = false;
                VpnProfile profile = service.profile;
                if (profile == null) {
                    return;
                }
                VpnProfile currentProfile = service.profile;
                // With no resolved server address, a successful tryAcquire on the limiter swaps
                // the start for an address refresh; when the limiter refuses, the core is started
                // anyway without one.
                if ((currentProfile == null ? null : currentProfile.resolvedAddress) == null && service.retryLimiter.tryAcquire(SystemClock.elapsedRealtime())) {
                    service.refreshServerAddress(this.generation);
                    return;
                }
                try {
                    // On success, the health monitor and last error are reset before the state
                    // moves to verifying and a verification is scheduled with zero delay.
                    service.startCore(profile);
                    service.healthMonitor.reset();
                    service.lastError = null;
                    service.updateState("verifying", null);
                    service.scheduleVerification(0L);
                    return;
                } catch (Exception e) {
                    final String classifyCoreEvent = VpnUtils.classifyCoreEvent("core_start", e.getMessage());
                    // Errors classified as core_component or core_config end the session through
                    // fail; every other class goes to reconnect.
                    if (ListsUtil.listOf(new String[]{"core_component", "core_config"}).contains(classifyCoreEvent)) {
                        service.fail(classifyCoreEvent);
                        return;
                    } else {
                        service.reconnect(classifyCoreEvent);
                        return;
                    }
                }
            case 3:
                service.revalidate(this.generation);
                return;
            case 4:
                service.attemptReconnect(this.generation);
                return;
            case 5:
                service.handleTimeout(this.generation);
                return;
            default:
                // Reacts to a change of the underlying network.
                // Only the newest network event is acted on, and older queued events are dropped.
                if (this.generation != service.networkEventId) {
                    return;
                }
                Network network = service.currentNetwork();
                // The network is reduced to a description key, and a missing network gives null;
                // work happens only when this key differs from lastNetworkKey.
                String networkKey = network == null ? null : VpnUtils.describeNetwork(service.connectivityManager(), network);
                if (!VpnHelpers.objectsEqual(networkKey, service.lastNetworkKey)) {
                    service.lastNetworkKey = networkKey;
                    service.refreshUnderlyingNetworks();
                    if (MelbenorVpnService.running) {
                        if (service.reconnecting) {
                            // While a reconnect is in progress, its pending future is cancelled
                            // without interrupting a running attempt, and a new attempt starts at
                            // once for the current connectGeneration.
                            Future<?> reconnectFuture = service.reconnectFuture;
                            if (reconnectFuture != null) {
                                reconnectFuture.cancel(false);
                            }
                            service.attemptReconnect(service.connectGeneration);
                        } else if (service.profile != null) {
                            service.cancelPendingChecks();
                            // A recorded pending failure is dropped and the static reason is set
                            // to network_changed.
                            if (service.pendingFailure != null) {
                                service.pendingFailure = null;
                                MelbenorVpnService.reason = "network_changed";
                            }
                            // A connected session is revalidated; with no network, the core is
                            // stopped and the state reports recovering; otherwise a fresh
                            // reconnect begins.
                            if (service.connected) {
                                service.revalidate(service.connectGeneration);
                            } else if (network == null) {
                                service.stopCore();
                                service.updateState("recovering", "network_unavailable");
                            } else {
                                service.reconnect("network_changed");
                            }
                        }
                    }
                }
                return;
        }
    }

    /**
     * Sets the same fields as the other constructor; only the parameter order differs.
     */
    public VpnTask(MelbenorVpnService service, long generation, int action) {
        this.action = action;
        this.service = service;
        this.generation = generation;
    }
}
