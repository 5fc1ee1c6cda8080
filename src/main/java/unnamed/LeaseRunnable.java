/*
 * Applies the result of one lease request to the service on whichever thread runs it. It acts only
 * if its token still matches the service's lease token and the service is running with a profile;
 * otherwise it does nothing. Depending on the outcome it stops the service, installs a fresh
 * profile and schedules renewal, forces a reconnect, or arms a 20 second retry, and in most cases
 * schedules the next lease check with the same token.
 */
package unnamed;

import android.os.SystemClock;

import co.melbenor.vpnhub.MelbenorVpnService;

public final class LeaseRunnable implements Runnable {
    /**
     * The freshly obtained profile, or null when the request produced none.
     */
    public final VpnProfile profile;
    public final LeaseOutcome outcome;
    public final MelbenorVpnService service;
    public final long token;
    /**
     * When true, a fresh profile triggers a reconnect and a missing one reports the recovering
     * state.
     */
    public final boolean forceRecover;
    public final LeaseRequest request;

    public LeaseRunnable(long token, MelbenorVpnService melbenorVpnService, LeaseOutcome leaseOutcome, VpnProfile vpnProfile, boolean forceRecover, LeaseRequest request) {
        this.token = token;
        this.service = melbenorVpnService;
        this.outcome = leaseOutcome;
        this.profile = vpnProfile;
        this.forceRecover = forceRecover;
        this.request = request;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean forceRecover = this.forceRecover;
        long token = this.token;
        MelbenorVpnService melbenorVpnService = this.service;
        LeaseOutcome leaseOutcome = this.outcome;
        VpnProfile vpnProfile = this.profile;
        LeaseRequest request = this.request;
        // Results of a superseded lease request are ignored.
        if (token == melbenorVpnService.leaseToken && melbenorVpnService.profile != null && MelbenorVpnService.running) {
            // A denied lease stops the service even if a profile came back.
            if (leaseOutcome.denied) {
                melbenorVpnService.stopWithReason("lease_denied");
                return;
            }
            if (vpnProfile != null) {
                // A lease that expires within five seconds is retried after twenty seconds.
                if (vpnProfile.expiresAt <= System.currentTimeMillis() + 5000) {
                    LeaseTimer leaseTimer = melbenorVpnService.leaseTimer;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Clearing renewed and setting retryAt 20000 ms past the current elapsed
                    // realtime marks the lease as awaiting a retry.
                    leaseTimer.renewed = false;
                    leaseTimer.retryAt = elapsedRealtime + 20000;
                    melbenorVpnService.scheduleLeaseCheck(token);
                    return;
                }
                // A fresh profile replaces profile in place. forceRecover sends it through a
                // full reconnect instead.
                if (!forceRecover) {
                    melbenorVpnService.profile = vpnProfile;
                    // Renewal timing is derived from the new expiry using both a wall-clock and an
                    // elapsed-realtime reading taken now.
                    melbenorVpnService.leaseTimer.scheduleRenewal(vpnProfile.expiresAt, System.currentTimeMillis(), SystemClock.elapsedRealtime());
                    melbenorVpnService.scheduleLeaseCheck(token);
                    return;
                }
                melbenorVpnService.reconnect(vpnProfile);
                return;
            }
            // No profile came back, so the same 20 second retry is armed before deciding between
            // recovery and expiry.
            LeaseTimer leaseTimer = melbenorVpnService.leaseTimer;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            leaseTimer.renewed = false;
            leaseTimer.retryAt = elapsedRealtime + 20000;
            if (forceRecover) {
                // request.detail is cast to String, so it must hold a String or null here.
                melbenorVpnService.updateState("recovering", (String) request.detail);
            } else {
                VpnProfile currentProfile = melbenorVpnService.profile;
                // The lease ends on an expired timer only if there is no fallbackConfig. This
                // includes a null profile. With a fallback config the check is just
                // rescheduled.
                if ((currentProfile != null ? currentProfile.fallbackConfig : null) == null && melbenorVpnService.leaseTimer.isExpired(SystemClock.elapsedRealtime())) {
                    melbenorVpnService.handleLeaseExpired(token);
                    return;
                }
            }
            // Recovery and a still-valid or fallback-covered lease both keep polling with the same
            // token.
            melbenorVpnService.scheduleLeaseCheck(token);
        }
    }
}
