/*
 * Exercises the preferences, actions, session and vpn channels through Host.call and compares
 * exact answer texts. An answer is success followed by a JSON payload or null, or error followed
 * by a code and a message. Activity intents are read from Robolectric's record of started
 * activities. Stored session, enrollment and identity must persist between calls within a test,
 * and be gone after clear or rotate.
 */
package co.melbenor.vpnhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.BridgeCall;

/** Storage, identity and system-screen jobs of the preferences, actions, session and vpn channels. */
@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    static final String HEX = "0123456789abcdef";
    /**
     * The cookie value is 64 hex characters and the csrf is 48, both built by repeating HEX.
     */
    static final String SESSION = "{\"origin\":\"https://portal.example\",\"cookie\":\"__Host-zv_session="
            + HEX.repeat(4) + "\",\"csrf\":\"" + HEX.repeat(3) + "\"}";
    static final String ENROLLMENT = "{\"deviceId\":\"11111111-2222-3333-4444-555555555555\","
            + "\"userId\":\"66666666-7777-8888-9999-000000000000\",\"deviceToken\":\"" + HEX.repeat(4) + "\"}";
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Before
    public void launch() {
        Host.launch();
    }

    /**
     * Shared with the other tests. It fails unless the answer is a success carrying a JSON object,
     * then parses from index 8, just past "success ".
     */
    static JSONObject json(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("success {"));
        return new JSONObject(answer.substring(8));
    }

    /**
     * Each call takes the next recorded activity start, so calls must follow the order in which
     * the actions ran.
     */
    static Intent started() {
        return shadowOf(Host.activity).getNextStartedActivity();
    }

    @Test
    public void actionsOpenTheSystemScreens() {
        // Actions answer success null at once; the screen shows up only as a recorded intent.
        assertEquals("success null", Host.call("actions", "appSettings", null));
        Intent details = started();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:co.melbenor.vpnhub", details.getDataString());
        assertEquals("success null", Host.call("actions", "vpnSettings", null));
        assertEquals("android.settings.VPN_SETTINGS", started().getAction());
        assertEquals("success null", Host.call("actions", "shareInvitation", null));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The invitation is an ACTION_SEND wrapped in a chooser, so the inner intent is read from
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://portal.example"));
    }

    @Test
    public void sessionIsWrittenReadAndCleared() {
        // An empty store reads as success null rather than as an error.
        assertEquals("success null", Host.call("session", "read", null));
        assertEquals("success null", Host.call("session", "write", SESSION));
        // read returns the written JSON text exactly, field order included.
        assertEquals("success " + SESSION, Host.call("session", "read", null));
        assertEquals("success null", Host.call("session", "clear", null));
        assertEquals("success null", Host.call("session", "read", null));
    }

    @Test
    public void enrollmentIsSavedReadAndCleared() {
        assertEquals("success null", Host.call("vpn", "saveEnrollment", ENROLLMENT));
        assertEquals("success " + ENROLLMENT, Host.call("vpn", "readEnrollment", null));
        assertEquals("success null", Host.call("vpn", "clearEnrollment", null));
        assertEquals("success null", Host.call("vpn", "readEnrollment", null));
    }

    @Test
    public void identityIsKeptUntilRotated() throws Exception {
        JSONObject first = json(Host.call("vpn", "identity", ID));
        // The public key has a fixed 44-character text form, and the device token is 64 lowercase
        // hex characters.
        assertEquals(44, first.getString("publicKey").length());
        assertTrue(first.getString("deviceToken").matches("[a-f0-9]{64}"));
        assertEquals("android", first.getString("platform"));
        assertEquals("Android · robolectric", first.getString("name"));
        assertEquals(1, first.getInt("enrollmentVersion"));
        // A second identity call returns the same key and token instead of generating new ones.
        JSONObject second = json(Host.call("vpn", "identity", ID));
        assertEquals(first.getString("publicKey"), second.getString("publicKey"));
        assertEquals(first.getString("deviceToken"), second.getString("deviceToken"));

        assertEquals("success null", Host.call("vpn", "saveEnrollment", ENROLLMENT));
        // Rotating also drops the saved enrollment, and the next identity call generates a new key
        // and token.
        assertEquals("success null", Host.call("vpn", "rotateIdentity", ID));
        assertEquals("success null", Host.call("vpn", "readEnrollment", null));
        JSONObject rotated = json(Host.call("vpn", "identity", ID));
        assertNotEquals(first.getString("deviceToken"), rotated.getString("deviceToken"));
        assertNotEquals(first.getString("publicKey"), rotated.getString("publicKey"));
    }

    @Test
    public void capabilitiesNameTheCore() throws Exception {
        JSONObject caps = json(Host.call("vpn", "capabilities", null));
        assertEquals("stand-in-1.0", caps.getString("core"));
        assertEquals("android", caps.getString("platform"));
        assertTrue(caps.getBoolean("implemented"));
    }

    @Test
    public void badInputIsRefusedAndNothingStored() {
        // A trailing slash is enough to refuse the origin, so it must match exactly, and the store
        // stays empty.
        String wrongOrigin = SESSION.replace("https://portal.example", "https://portal.example/");
        assertTrue(Host.call("session", "write", wrongOrigin).startsWith("error session_storage "));
        assertEquals("success null", Host.call("session", "read", null));
        String shortDevice = ENROLLMENT.replace("11111111-2222-3333-4444-555555555555", "11111111");
        assertTrue(Host.call("vpn", "saveEnrollment", shortDevice).startsWith("error native_error "));
        assertEquals("success null", Host.call("vpn", "readEnrollment", null));
        // An uppercase id is refused, so identity accepts only the lowercase form.
        assertTrue(Host.call("vpn", "identity", ID.toUpperCase()).startsWith("error native_error "));
        for (String channel : new String[]{"preferences", "actions", "session", "vpn"}) {
            assertEquals(channel, "notImplemented", Host.call(channel, "teleport", null));
        }
    }

    @Test
    public void destroyAnswersWaitingCalls() {
        Host.Answer pick = new Host.Answer();
        Host.Answer connect = new Host.Answer();
        String profile = "{\"leaseId\":\"" + ID + "\",\"nodeId\":\"bern\",\"host\":\"vpn.example\","
                + "\"expiresAt\":4102444800000,\"config\":{}}";
        // Both calls go straight to the engine with an Answer holder, so the test can see whether
        // and when each is answered.
        Host.activity.flutterEngine.invokeMethod("co.melbenor.vpnhub/profiles", new BridgeCall("file", null), pick);
        Host.activity.flutterEngine.invokeMethod("co.melbenor.vpnhub/vpn", new BridgeCall("connect", profile), connect);
        Host.idle(0);
        assertNull(pick.text);
        assertNull(connect.text);
        // Destroying the activity answers the pick with success null and fails the connect with
        // activity_closed.
        Host.controller.pause().stop().destroy();
        assertEquals("success null", pick.text);
        assertTrue(connect.text, connect.text.startsWith("error activity_closed "));
    }
}
