/*
 * Checks the preferences channel round trip through Host.call: valid appearance JSON is read back
 * verbatim. JSON with an unknown theme is refused with a preferences_storage error.
 */
package co.melbenor.vpnhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Before
    public void launch() {
        Host.launch();
    }

    @Test
    public void writtenAppearanceIsReadBack() {
        String appearance = "{\"theme\":\"dark\",\"connectionDetails\":true,\"confirmDisconnect\":false}";
        assertEquals("success null", Host.call("preferences", "write", appearance));
        assertEquals("success " + appearance, Host.call("preferences", "read", null));
    }

    @Test
    public void unknownThemeIsRefused() {
        String answer = Host.call("preferences", "write", "{\"theme\":\"purple\",\"connectionDetails\":true,\"confirmDisconnect\":false}");
        assertTrue(answer, answer.startsWith("error preferences_storage"));
        // Read answers null when nothing was written, so the refused write stored nothing.
        assertEquals("success null", Host.call("preferences", "read", null));
    }
}
