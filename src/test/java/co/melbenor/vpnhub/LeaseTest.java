/*
 * Checks the lease life cycle against ControlServer, which records each request line and refuses
 * the leases listed in refused. Setup and teardown go through a VpnServiceTest instance. Each test
 * starts with empty records and an enrollment whose device token is TOKEN, so sent can pick out
 * this client's requests for LEASE. Status is observed through awaitState and awaitStatus rather
 * than fixed sleeps.
 */
package co.melbenor.vpnhub;

import static co.melbenor.vpnhub.VpnServiceTest.EXIT;
import static co.melbenor.vpnhub.VpnServiceTest.LEASE;
import static co.melbenor.vpnhub.VpnServiceTest.awaitState;
import static co.melbenor.vpnhub.VpnServiceTest.awaitStatus;
import static co.melbenor.vpnhub.VpnServiceTest.connect;
import static co.melbenor.vpnhub.VpnServiceTest.profile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.ControlServer;
import host.Host;
import host.HttpsHost;

import unnamed.EncryptedStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lease kept alive with the control server (vpn.example): renew, refusal, recover, expiry. */
@RunWith(RobolectricTestRunner.class)
public class LeaseTest {
    /**
     * Used both as the saved device token and to recognize this client's requests in sent.
     */
    static final String TOKEN = "3c9a1f0e5b7d2c4a6e8f0b1d3a5c7e9f1b3d5f7a9c1e3b5d7f9a1c3e5b7d9f1a";
    final VpnServiceTest vpn = new VpnServiceTest();

    @Before
    public void launch() throws Exception {
        vpn.launch();
        // Cleared before each test, so sent and the emptiness check see only this test's requests.
        ControlServer.requests.clear();
        ControlServer.refused.clear();
        saveEnrollment("0b7f3c52-6a1d-4e8b-9f20-3c4d5e6f7a81");
    }

    static void saveEnrollment(String deviceId) {
        assertEquals("success null", Host.call("vpn", "saveEnrollment", "{\"deviceId\":\"" + deviceId + "\","
                + "\"userId\":\"5e2d9a10-7b3c-4f4e-8a61-9d0c1b2e3f45\",\"deviceToken\":\"" + TOKEN + "\"}"));
    }

    /** A lease that ran and was disconnected, so its identity is stored. */
    static void connectAndDisconnect() throws Exception {
        connect(profile(EXIT));
        awaitState("connected");
        Host.call("vpn", "disconnect", null);
        // Lets the service process the disconnect before the test waits for the disconnected
        // state.
        Host.runServices();
        awaitState("disconnected");
    }

    @After
    public void stopServices() throws Exception {
        vpn.stopServices();
        ControlServer.start(); // a test may have put its own vpn.example
    }

    /** A lease that runs out in ms from now. */
    static String expiringIn(long ms) {
        // A negative ms gives a lease that has already expired when connect is called.
        return profile(EXIT, System.currentTimeMillis() + ms, "{\"log\":{\"level\":\"warn\"}}");
    }

    static boolean sent(String action) {
        // A line matches when it starts with the action, a space, TOKEN and a space, and contains
        // LEASE.
        return ControlServer.requests.stream().anyMatch(r -> r.startsWith(action + " " + TOKEN + " ") && r.contains(LEASE));
    }

    @Test
    public void leaseThatExpiresSoonIsRenewedAndStaysConnected() throws Exception {
        connect(expiringIn(2000));
        awaitStatus(s -> sent("renew") && s.optString("state").equals("connected"));
        // The renewed expiry lies more than 3000000 ms, fifty minutes, ahead of now.
        assertTrue(MelbenorVpnService.instance.profile.expiresAt > System.currentTimeMillis() + 3000000L);
    }

    @Test
    public void refusedLeaseStopsTheServiceWithLeaseDenied() throws Exception {
        // With the lease refused, the service stops with lease_denied instead of retrying.
        ControlServer.refused.add(LEASE);
        connect(expiringIn(2000));
        JSONObject status = awaitState("error");
        assertEquals("lease_denied", status.getString("reason"));
        assertFalse(status.getBoolean("active"));
        assertFalse(MelbenorVpnService.running);
    }

    @Test
    public void systemStartRecoversTheStoredLease() throws Exception {
        // Leaves a stored lease behind, which a start by the system then recovers and verifies.
        connectAndDisconnect();
        Host.startVpnBySystem();
        assertTrue(awaitState("connected").getBoolean("verified"));
        assertTrue(sent("recover"));
    }

    @Test
    public void enrollmentThatDoesNotFitLeavesNoEarlierLeaseToRenew() throws Exception {
        connectAndDisconnect();
        // The same id in upper case counts as a different enrollment, and after a new lease
        // connects no resume entry remains.
        saveEnrollment("0B7F3C52-6A1D-4E8B-9F20-3C4D5E6F7A81");
        connect(profile(EXIT).replace(LEASE, "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d"));
        awaitState("connected");
        assertNull(new EncryptedStore(Host.activity).load("resume"));
    }

    @Test
    public void systemStartWithNothingStoredNeedsAProfile() throws Exception {
        Host.startVpnBySystem();
        // With nothing stored, the service stays active but asks for a profile and sends no
        // control request.
        JSONObject status = awaitStatus(s -> s.optString("state").equals("setup_required") && s.optBoolean("needsProfile"));
        assertTrue(status.getBoolean("active"));
        assertTrue(ControlServer.requests.isEmpty());
    }

    @Test
    public void expiredLeaseWithoutAnAnswerStopsTheCoreAndRecovers() throws Exception {
        // Every control request now answers 503, which the lease call treats as no answer rather
        // than as a refusal.
        HttpsHost.handlers.put("vpn.example", exchange -> HttpsHost.reply(exchange, 503, new byte[0]));
        connect(expiringIn(-1000));
        // The expired lease stops the core while the system VPN stays up in the recovering state.
        JSONObject status = awaitStatus(s -> s.optString("reason").equals("lease_expired"));
        assertEquals("recovering", status.getString("state"));
        assertTrue(status.getBoolean("systemVpn"));
    }
}
