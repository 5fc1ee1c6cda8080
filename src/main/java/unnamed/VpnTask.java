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

    /**
     * Actions 1, 2 and the default case compare the stored generation with the service's current
     * counter and return without effect when it has moved on, so a task queued for an older
     * attempt or network event does nothing.
     */
    @Override
    public final void run() {
        int action = this.action;
        String resolvedAddress = null;
        switch (action) {
            case 0:
                MelbenorVpnService service = this.service;
                service.handleTimeout(this.generation);
                return;
            case 1:
                long generation = this.generation;
                MelbenorVpnService service2 = this.service;
                if (generation == service2.connectGeneration && generation == service2.connectGeneration && MelbenorVpnService.running && !service2.connected && !service2.startPending && !service2.probeInFlight) {
                    VpnProfile vpnProfile = service2.profile;
                    if (vpnProfile != null) {
                        resolvedAddress = vpnProfile.resolvedAddress;
                    }
                    boolean hasResolvedAddress = resolvedAddress != null;
                    VpnProfile vpnProfile2 = service2.profile;
                    if (vpnProfile2 != null) {
                        String host = vpnProfile2.host;
                        Network activeNetwork = service2.probeNetwork();
                        long probeTimeout = service2.probeTimeout;
                        // Set before the probe is handed to the executor, so another action-1 task
                        // arriving meanwhile sees probeInFlight and skips. The probe is told
                        // whether an address was already resolved.
                        service2.probeInFlight = true;
                        service2.executor.execute(new ConnectivityProbe(activeNetwork, host, service2, generation, probeTimeout, hasResolvedAddress));
                        return;
                    }
                    return;
                }
                return;

            case 2:
                long generation2 = this.generation;
                MelbenorVpnService service3 = this.service;
                if (generation2 != service3.connectGeneration || !MelbenorVpnService.running || service3.connected) {
                    return;
                }
                // Cleared as soon as the start is handled, even when the profile turns out to be
                // null below.
                service3.startPending = false;
                VpnProfile vpnProfile3 = service3.profile;
                if (vpnProfile3 == null) {
                    return;
                }
                VpnProfile currentProfile = service3.profile;
                // Without a resolved address, the address is refreshed first if the rate limiter
                // allows. If the limiter refuses, execution falls through and starts the core with
                // the profile as it is.
                if ((currentProfile == null ? null : currentProfile.resolvedAddress) == null && service3.retryLimiter.tryAcquire(SystemClock.elapsedRealtime())) {
                    service3.refreshServerAddress(generation2);
                    return;
                }
                try {
                    service3.startCore(vpnProfile3);
                    service3.healthMonitor.reset();
                    service3.lastError = null;
                    service3.updateState("verifying", null);
                    service3.scheduleVerification(0L);
                    return;
                } catch (Exception e) {
                    final String classifyCoreEvent = VpnUtils.classifyCoreEvent("core_start", e.getMessage());
                    // Component and configuration errors end the session through fail. Any other
                    // classification is treated as transient and triggers a reconnect.
                    if (CollectionUtils2.listOf(new String[]{"core_component", "core_config"}).contains(classifyCoreEvent)) {
                        service3.fail(classifyCoreEvent);
                        return;
                    } else {
                        service3.reconnect(classifyCoreEvent);
                        return;
                    }
                }
            case 3:
                MelbenorVpnService service4 = this.service;
                service4.revalidate(this.generation);
                return;
            case 4:
                MelbenorVpnService service5 = this.service;
                service5.attemptReconnect(this.generation);
                return;
            case 5:
                MelbenorVpnService service6 = this.service;
                service6.handleTimeout(this.generation);
                return;
            default:
                // Reacts to a change of the underlying network.
                long generation3 = this.generation;
                MelbenorVpnService service7 = this.service;
                // Only the newest network event is acted on, and older queued events are dropped.
                if (generation3 != service7.networkEventId) {
                    return;
                }
                Network network = service7.currentNetwork();
                String describeNetwork = network == null ? null : VpnUtils.describeNetwork(service7.connectivityManager(), network);
                // Nothing happens when the network description equals the last one seen.
                if (!VpnHelpers.objectsEqual(describeNetwork, service7.lastNetworkKey)) {
                    service7.lastNetworkKey = describeNetwork;
                    service7.refreshUnderlyingNetworks();
                    if (MelbenorVpnService.running) {
                        if (service7.reconnecting) {
                            Future<?> reconnectFuture = service7.reconnectFuture;
                            if (reconnectFuture != null) {
                                // An in-flight reconnect is cancelled without interrupting it and
                                // restarted at once for the current connection generation, so that
                                // it runs on the new network.
                                reconnectFuture.cancel(false);
                            }
                            service7.attemptReconnect(service7.connectGeneration);
                        } else if (service7.profile != null) {
                            service7.cancelPendingChecks();
                            // A failure pending from the old network is discarded and
                            // network_changed becomes the last reason.
                            if (service7.pendingFailure != null) {
                                service7.pendingFailure = null;
                                service7.reason = "network_changed";
                            }
                            if (service7.connected) {
                                service7.revalidate(service7.connectGeneration);
                            } else if (network == null) {
                                service7.stopCore();
                                service7.updateState("recovering", "network_unavailable");
                            } else {
                                service7.reconnect("network_changed");
                            }
                        }
                    }
                }
                return;
        }
    }

    /**
     * Same as the other constructor, with the service passed before the generation.
     */
    public VpnTask(MelbenorVpnService service, long generation, int action) {
        this.action = action;
        this.service = service;
        this.generation = generation;
    }
}
