/*
 * Drives the apps channel through Host.call and compares exact answer texts. Each test launches
 * with three installed apps, two of them sharing uid 10101, and stops services afterwards so a
 * running tunnel does not carry into the next test. The list, write and mode tests need no VPN.
 * The last test writes a selection, connects and waits for the service to record its applied
 * routing, then checks what the tunnel excludes.
 */
package co.melbenor.vpnhub;

import static co.melbenor.vpnhub.BridgeJobsTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.Host;
import host.HostTun;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The apps channel: per-app routing list, write and mode, and what the VPN applies of it. */
@RunWith(RobolectricTestRunner.class)
public class AppRoutingTest {
    /**
     * Every refused write answers with this same text, whatever the cause.
     */
    static final String REFUSED = "error app_routing Не удалось сохранить настройки приложений";

    @Before
    public void launch() {
        Host.launch();
        Host.installApp("org.example.mail", 10100, "Mail");
        // Two packages on one uid form a uid group, which both the list and the tunnel expand.
        Host.installApp("org.example.bank", 10101, "bank");
        Host.installApp("org.example.bank.widget", 10101, "Bank Widget");
    }

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /**
     * Joins one key of every app, in list order, with commas, so a whole column is checked in one
     * assertion.
     */
    static String field(JSONArray apps, String key) throws Exception {
        String[] values = new String[apps.length()];
        for (int i = 0; i < values.length; i++) values[i] = apps.getJSONObject(i).get(key).toString();
        return String.join(",", values);
    }

    @Test
    public void listShowsInstalledAppsByLabelWithTheirUidGroup() throws Exception {
        JSONObject list = json(Host.call("apps", "list", null));
        JSONArray apps = list.getJSONArray("apps");
        // Labels are ordered without regard to case, so bank comes before Bank Widget; the app
        // itself comes last with its own uid and cannot be selected.
        assertEquals("bank,Bank Widget,Mail,VPN Hub", field(apps, "label"));
        assertEquals("10101,10101,10100," + android.os.Process.myUid(), field(apps, "uid"));
        assertEquals("true,true,true,false", field(apps, "selectable"));
        // sharedPackages lists every package on the row's uid, so the bank row holds both bank
        // packages.
        assertEquals("[\"org.example.bank\",\"org.example.bank.widget\"]", apps.getJSONObject(1).getJSONArray("sharedPackages").toString());
        assertEquals("[\"org.example.mail\"]", apps.getJSONObject(2).getJSONArray("sharedPackages").toString());
        assertFalse(list.getBoolean("enabled"));
        assertEquals(0, list.getJSONArray("packages").length());
        assertFalse(list.getBoolean("requiresReconnect"));
        assertFalse(list.getBoolean("alwaysOn"));
    }

    @Test
    public void writtenSelectionIsListedBack() throws Exception {
        String written = Host.call("apps", "write", "{\"enabled\":true,\"packages\":[\"org.example.mail\",\"org.example.bank\"]}");
        // Packages come back sorted, and requiresReconnect stays false because no VPN is running.
        assertEquals("success {\"enabled\":true,\"packages\":[\"org.example.bank\",\"org.example.mail\"],\"requiresReconnect\":false}", written);
        JSONObject list = json(Host.call("apps", "list", null));
        assertTrue(list.getBoolean("enabled"));
        assertEquals("[\"org.example.bank\",\"org.example.mail\"]", list.getJSONArray("packages").toString());
    }

    @Test
    public void selectingTheAppItselfOrBadInputIsRefusedAndNothingStored() throws Exception {
        // Including the app's own package refuses the whole write, so the valid mail entry is not
        // stored either.
        assertEquals(REFUSED, Host.call("apps", "write", "{\"enabled\":true,\"packages\":[\"co.melbenor.vpnhub\",\"org.example.mail\"]}"));
        assertEquals(REFUSED, Host.call("apps", "write", "{\"enabled\":true}"));
        assertEquals(REFUSED, Host.call("apps", "write", null));
        JSONObject list = json(Host.call("apps", "list", null));
        assertFalse(list.getBoolean("enabled"));
        assertEquals(0, list.getJSONArray("packages").length());
        // Methods the channel does not know answer notImplemented rather than an error.
        assertEquals("notImplemented", Host.call("apps", "teleport", null));
    }

    @Test
    public void modeAnswersTheAlwaysOnState() {
        assertEquals("success {\"alwaysOn\":false,\"lockdown\":false}", Host.call("apps", "mode", null));
    }

    @Test
    public void runningVpnAppliesTheRoutingAndAChangeRequiresReconnect() throws Exception {
        // Written before connecting, so the selection is already stored when the tunnel starts.
        Host.call("apps", "write", "{\"enabled\":true,\"packages\":[\"org.example.bank\"]}");
        // connect gives no immediate answer; the service starts only after consent and
        // runServices.
        assertNull(Host.call("vpn", "connect", "{\"leaseId\":\"0f8fad5b-d9cb-469f-a165-70867728950e\","
                + "\"nodeId\":\"bern\",\"host\":\"vpn.example\",\"expiresAt\":4102444800000,\"config\":{}}"));
        Host.consent(true);
        Host.runServices();
        // Polls for up to ten seconds, idling 50 ms per pass, until the service has recorded the
        // routing it applied; on timeout the assertion fails with "no tunnel".
        for (long end = System.currentTimeMillis() + 10000; MelbenorVpnService.instance == null || MelbenorVpnService.instance.appliedRouting == null; Host.idle(50)) {
            assertTrue("no tunnel", System.currentTimeMillis() < end);
        }
        // Every package sharing the selected app's uid leaves the tunnel with it.
        assertEquals(Arrays.asList("org.example.bank", "org.example.bank.widget"), HostTun.disallowed);
        assertFalse(json(Host.call("apps", "list", null)).getBoolean("requiresReconnect"));
        // A different selection made while connected is stored but needs a reconnect, and the list
        // keeps reporting that.
        assertTrue(json(Host.call("apps", "write", "{\"enabled\":true,\"packages\":[\"org.example.mail\"]}")).getBoolean("requiresReconnect"));
        assertTrue(json(Host.call("apps", "list", null)).getBoolean("requiresReconnect"));
    }
}
