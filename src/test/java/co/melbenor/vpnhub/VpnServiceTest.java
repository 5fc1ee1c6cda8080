/*
 * Drives the vpn channel's service jobs with Host helpers. connect passes a lease profile, answers
 * the consent screen if one opens and lets Host.runServices start the service. awaitStatus then
 * polls status until the wanted state appears, because the service connects asynchronously. Before
 * each test the tunnel network HostTun.NET_ID echoes EXIT, so the exit check passes unless a test
 * changes the profile's address or the echo. The status JSON carries state, reason, verified,
 * exitIp, expectedIp, systemVpn and metrics, which the tests compare.
 */
package co.melbenor.vpnhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import host.AddressEcho;
import host.ControlServer;
import host.Host;
import host.HostTun;

import java.io.FileOutputStream;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The vpn channel's VPN jobs: connect with consent, status, exit check, reconnect, disconnect, system mode. */
@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    static final String LEASE = "6f0c2a52-3b7e-4d1a-9c1e-2f5b8a7d4e10";
    /**
     * EXIT is both the address put in the profile and the one echoed on the tunnel network, so a
     * profile built with it verifies.
     */
    static final String EXIT = ControlServer.EXIT_ADDRESS;

    @Before
    public void launch() throws Exception {
        Host.launch();
        AddressEcho.start();
        ControlServer.start();
        AddressEcho.publicAddress.put(HostTun.NET_ID, EXIT);
    }

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /**
     * Builds the connect payload; exit becomes resolvedAddress, which status reports as expectedIp
     * and compares with the echoed exit address.
     */
    static String profile(String exit, long expiresAt, String config) {
        return "{\"leaseId\":\"" + LEASE + "\",\"nodeId\":\"amsterdam\",\"host\":\"relay.vpn.example\",\"resolvedAddress\":\""
                + exit + "\",\"expiresAt\":" + expiresAt + ",\"config\":" + config + "}";
    }

    static String profile(String exit) {
        return profile(exit, 4102444800000L, "{\"log\":{\"level\":\"warn\"}}");
    }

    /** vpn connect, the user gives consent if asked, and the system runs the service. */
    static void connect(String profile) throws Exception {
        String answer = Host.call("vpn", "connect", profile);
        // null means the consent screen opened and the answer arrives later in Host.waiting; any
        // other answer is checked directly.
        if (answer == null) {
            Host.consent(true);
            answer = Host.waiting.text;
        }
        assertEquals("success null", answer);
        // Runs the started service; the connection itself goes on asynchronously, so callers await
        // the state.
        Host.runServices();
    }

    static JSONObject status() throws Exception {
        return new JSONObject(Host.call("vpn", "status", null).substring("success ".length()));
    }

    /** Polls vpn status (at most 20 s) until it matches. */
    static JSONObject awaitStatus(Predicate<JSONObject> matches) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        JSONObject status = status();
        while (!matches.test(status)) {
            // Checked only after a non-matching status, so a match found at the deadline still
            // passes; fail throws and ends the loop.
            if (System.currentTimeMillis() > end) fail("status stayed " + status);
            Host.idle(100);
            status = status();
        }
        return status;
    }

    static JSONObject awaitState(String state) throws Exception {
        // optString avoids an exception when state is absent; such a status just doesn't match.
        return awaitStatus(s -> s.optString("state").equals(state));
    }

    @Test
    public void connectWithConsentIsVerifiedAndCountsTraffic() throws Exception {
        connect(profile(EXIT));
        JSONObject status = awaitState("connected");
        assertTrue(status.getBoolean("verified"));
        assertTrue(status.getBoolean("active"));
        assertTrue(status.getBoolean("systemVpn"));
        assertEquals(EXIT, status.getString("exitIp"));
        assertEquals(EXIT, status.getString("expectedIp"));
        // Writing to the host's traffic descriptor sends 1200 bytes into the tunnel, which status
        // counts as uploaded.
        new FileOutputStream(HostTun.traffic.getFileDescriptor()).write(new byte[1200]); // the apps' traffic
        assertEquals(1200, status().getJSONObject("metrics").getLong("uploaded"));
        // A second connect while the first runs is refused as vpn_busy.
        assertEquals("error vpn_busy VPN уже запускается", Host.call("vpn", "connect", profile(EXIT)));
    }

    @Test
    public void wrongExitAddressEndsInExitMismatch() throws Exception {
        connect(profile("198.51.100.99"));
        JSONObject status = awaitState("blocked");
        assertEquals("exit_mismatch", status.getString("reason"));
        assertFalse(status.getBoolean("verified"));
        assertTrue(status.isNull("exitIp"));
    }

    @Test
    public void badProfileAndReconnectWithoutServiceAreRefused() {
        assertEquals("error invalid_profile Параметры VPN не приняты", Host.call("vpn", "connect", "{\"leaseId\":\"x\"}"));
        // reconnect needs a running service; with none it answers native_error and starts nothing.
        assertEquals("error native_error Не удалось выполнить действие VPN", Host.call("vpn", "reconnect", null));
        assertNull(shadowOf(Host.activity.getApplication()).getNextStartedService());
    }

    @Test
    public void refusedConsentAnswersPermissionDenied() throws Exception {
        assertNull(Host.call("vpn", "connect", profile(EXIT)));
        Host.consent(false);
        assertEquals("error permission_denied Разрешение VPN не предоставлено", Host.waiting.text);
        assertNull(shadowOf(Host.activity.getApplication()).getNextStartedService());
        // A refused consent leaves the state disconnected.
        assertEquals("disconnected", status().getString("state"));
    }

    @Test
    public void reconnectOpensANewTunnelAndVerifiesAgain() throws Exception {
        connect(profile(EXIT));
        awaitState("connected");
        // HostTun.opened counts opened tunnels; the wait below requires a higher count so the
        // earlier connected state can't satisfy it.
        int opened = HostTun.opened;
        assertEquals("success null", Host.call("vpn", "reconnect", null));
        Host.runServices();
        awaitStatus(s -> HostTun.opened > opened && s.optString("state").equals("connected"));
        assertTrue(status().getBoolean("verified"));
    }

    @Test
    public void disconnectStopsAndTheLastStatusStays() throws Exception {
        connect(profile(EXIT));
        awaitState("connected");
        assertEquals("success null", Host.call("vpn", "disconnect", null));
        Host.runServices();
        // Waits until the system VPN is gone as well, not only the state.
        awaitStatus(s -> s.optString("state").equals("disconnected") && !s.optBoolean("systemVpn"));
        stopServices(); // the system destroys the stopped service
        JSONObject status = status();
        assertEquals("disconnected", status.getString("state"));
        assertFalse(status.getBoolean("active"));
        // After the service is destroyed the last status stays, including the profile's nodeId.
        assertEquals("amsterdam", status.getString("nodeId"));
    }

    @Test
    public void systemModeFollowsAlwaysOnAndAlwaysOnRefusesDisconnect() {
        assertEquals("success off", Host.call("vpn", "systemMode", null));
        // systemMode reads these secure settings: this package as the always-on app gives
        // always_on, and lockdown 1 on top of it gives lockdown.
        Settings.Secure.putString(Host.activity.getContentResolver(), "always_on_vpn_app", Host.activity.getPackageName());
        assertEquals("success always_on", Host.call("vpn", "systemMode", null));
        // While always-on is set, disconnect is refused with always_on.
        assertEquals("error always_on Постоянная VPN управляется в настройках Android", Host.call("vpn", "disconnect", null));
        Settings.Secure.putInt(Host.activity.getContentResolver(), "always_on_vpn_lockdown", 1);
        assertEquals("success lockdown", Host.call("vpn", "systemMode", null));
    }

    @Test
    public void resumeRefreshShowsALostNetworkAndReconnectsWhenItIsBack() throws Exception {
        connect(profile("198.51.100.99"));
        awaitState("blocked");
        ConnectivityManager cm = Host.activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities none = ShadowNetworkCapabilities.newInstance();
        // Empty capabilities make the active network look unusable.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), none);
        // A pause and resume triggers the refresh that sees the lost network and moves to
        // recovering.
        Host.controller.pause().resume();
        assertEquals("network_unavailable", awaitState("recovering").getString("reason"));
        // The tunnel now echoes the expected address, so the next connection verifies.
        AddressEcho.publicAddress.put(HostTun.NET_ID, "198.51.100.99");
        Host.phoneNetwork();
        // The network is back, so this resume reconnects and the exit check passes.
        Host.controller.pause().resume();
        assertTrue(awaitState("connected").getBoolean("verified"));
    }

    /** Turns bypassLocalSites on and gives the phone's network (netId 0) a public address. */
    static void bypassLocalSitesFrom(String publicAddress) {
        // bypassLocalSites rides in the preferences JSON; the phone network's echoed address
        // decides the local country.
        assertEquals("success null", Host.call("preferences", "write",
                "{\"theme\":\"dark\",\"connectionDetails\":true,\"confirmDisconnect\":false,\"bypassLocalSites\":true}"));
        AddressEcho.publicAddress.put(0, publicAddress);
    }

    @Test
    public void localSitesBypassTheTunnelInThePhonesCountry() throws Exception {
        bypassLocalSitesFrom("198.51.100.23");
        connect(profile(EXIT));
        JSONObject status = awaitState("connected");
        assertEquals("DE", status.getString("localCountry"));
        assertEquals("active", status.getString("localBypassState"));
    }

    @Test
    public void localBypassOutsideTheIndexIsUnavailableAndTheVpnStillConnects() throws Exception {
        bypassLocalSitesFrom("198.51.101.7");
        connect(profile(EXIT));
        JSONObject status = awaitState("connected");
        assertTrue(status.isNull("localCountry"));
        assertEquals("unavailable", status.getString("localBypassState"));
    }

    @Test
    public void coreThatCannotStartBlocksWithItsReason() throws Exception {
        // A config with an experimental clash_api section keeps the core from starting.
        connect(profile(EXIT, 4102444800000L, "{\"experimental\":{\"clash_api\":{}}}"));
        JSONObject status = awaitState("blocked");
        assertEquals("core_component", status.getString("reason"));
        // systemVpn stays true while blocked.
        assertTrue(status.getBoolean("systemVpn"));
    }
}
