/*
 * Drives the vpn channel's location and probe calls through Host.call and checks their answers
 * against three things: the echoed public address for each network id, the simulated clock and the
 * active network's link properties. Before each test the host, the address echo and the relays
 * start, and the echoed addresses are cleared, so every test sets its own address per network id.
 * After each test the started services stop. Location and probe answers are cached per network for
 * a time window, so tests move ShadowSystemClock forward or replace the link properties to force a
 * fresh lookup.
 */
package co.melbenor.vpnhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import host.AddressEcho;
import host.Host;
import host.HostTun;
import host.Relays;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;


/** The vpn channel's location (country of the phone network's public address) and probe (relay latency). */
@RunWith(RobolectricTestRunner.class)
public class LocationProbeTest {
    /**
     * The probe's whole raw answer when no usable network exists: success, an empty item list and
     * the reason offline.
     */
    static final String OFFLINE = "success {\"items\":[],\"reason\":\"offline\"}";

    @Before
    public void launch() throws Exception {
        Host.launch();
        AddressEcho.start();
        Relays.start();
        // Cleared after the echo starts so no address from an earlier test carries over; with no
        // entry for network 0, location answers null.
        AddressEcho.publicAddress.clear();
    }

    @After
    public void stopServices() {
        Host.stopServices();
    }

    static String location() {
        return Host.call("vpn", "location", null);
    }

    /**
     * Cuts the 8-character success prefix and parses the rest; any other answer makes the JSON
     * parse throw.
     */
    static JSONObject probe() throws Exception {
        return new JSONObject(Host.call("vpn", "probe", null).substring("success ".length()));
    }

    static ConnectivityManager cm() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }

    /** The phone joins another Wi-Fi on its network 0 (another address). */
    static void joinOtherWifi() {
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        // Giving the active network new link properties makes it count as another network for the
        // per-network caches, without moving the clock.
        shadowOf(cm()).setLinkProperties(cm().getActiveNetwork(), link);
    }

    @Test
    public void locationIsTheCountryOfThePublicAddress() {
        AddressEcho.publicAddress.put(0, "198.51.100.7");
        assertEquals("success DE", location());
    }

    @Test
    public void locationOutsideTheIndexIsNull() {
        // In the gap after a range, then below the first range (each a minute later: one lookup a minute).
        for (String address : new String[] {"198.51.101.7", "10.1.2.3"}) {
            AddressEcho.publicAddress.put(0, address);
            // Each address gets its own minute, because a lookup within the same minute on the
            // same network returns the cached answer of the previous one.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
            assertEquals(address, "success null", location());
        }
    }

    @Test
    public void locationIsKeptAMinutePerNetwork() {
        assertEquals("success null", location()); // api.ipify.org answers 404
        AddressEcho.publicAddress.put(0, "192.0.2.10");
        assertEquals("success null", location()); // the failed lookup stands for the minute
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertEquals("success CH", location());
        AddressEcho.publicAddress.put(0, "198.51.100.7");
        // Within the minute a changed public address is not seen, and the cached CH stays.
        assertEquals("success CH", location());
        joinOtherWifi();
        assertEquals("success DE", location());
    }

    @Test
    public void probeMeasuresTheRelaysThenBern() throws Exception {
        // Items arrive in measuring order; the joined string below checks that order along with
        // every field.
        JSONArray items = probe().getJSONArray("items");
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // get rather than getLong, so a JSON null latency prints as null; optInt gives 0 when
            // samples is absent.
            seen.append(item.getString("nodeId")).append(' ').append(item.get("latencyMs")).append(' ')
                    .append(item.optInt("samples")).append(' ').append(item.getString("kind")).append(',');
        }
        // The device clock stands still: each connect counts as 1 ms.
        assertEquals("amsterdam 1 3 tcp,utah 1 3 tcp,london 1 3 tcp,singapore 1 3 tcp,sydney 1 3 tcp,bern null 0 relay,",
                seen.toString());
    }

    @Test
    public void probeIsKeptTwoMinutesPerNetwork() throws Exception {
        // checkedAt marks one measurement: an equal value means the cached probe came back.
        long first = probe().getLong("checkedAt");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // One second later on the same network the same measurement is returned.
        assertEquals(first, probe().getLong("checkedAt"));
        joinOtherWifi();
        long second = probe().getLong("checkedAt");
        // Another network forces a new probe even inside the two minutes.
        assertNotEquals(first, second);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(120));
        // After 120 seconds the result cached for this network has expired too.
        assertNotEquals(second, probe().getLong("checkedAt"));
    }

    @Test
    public void withoutNetworkProbeIsOfflineAndLocationNull() throws Exception {
        AddressEcho.publicAddress.put(0, "198.51.100.7");
        shadowOf(cm()).setLinkProperties(cm().getActiveNetwork(), null); // connected, not yet configured
        // A network with no link properties counts as no network: the probe answers OFFLINE and
        // location null, even though network 0 echoes an address.
        assertEquals(OFFLINE, Host.call("vpn", "probe", null));
        assertEquals("success null", location());
        // With no networks at all the answers are the same.
        shadowOf(cm()).clearAllNetworks();
        assertEquals(OFFLINE, Host.call("vpn", "probe", null));
        assertEquals("success null", location());
    }

    @Test
    public void whileTheVpnRunsProbeIsVpnActiveAndLocationThePhoneNetworks() throws Exception {
        // The tunnel network HostTun.NET_ID and the phone network 0 echo different addresses;
        // location must come from the phone's address, giving DE.
        AddressEcho.publicAddress.put(HostTun.NET_ID, "203.0.113.1");
        AddressEcho.publicAddress.put(0, "198.51.100.7");
        VpnServiceTest.connect(VpnServiceTest.profile("203.0.113.1"));
        assertTrue(MelbenorVpnService.running);
        // While the service runs, probing measures nothing and gives the reason vpn_active.
        assertEquals("success {\"items\":[],\"reason\":\"vpn_active\"}", Host.call("vpn", "probe", null));
        assertEquals("success DE", location());
    }
}
