/*
 * Exercises the profiles channel. The file call opens a picker and answers later through
 * Host.waiting, list returns the stored keys and names, and connect starts the VPN service in
 * external mode after consent. Imported profiles are written encrypted to external-profiles.enc in
 * the no-backup directory, and a refused import keeps the stored list. A connect that can't
 * proceed answers REFUSED and leaves Host.activity.pendingProfile unset.
 */
package co.melbenor.vpnhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import host.AddressEcho;
import host.Host;
import host.HostTun;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The profiles channel: import a picked file, list the stored profiles, connect with one. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * Two profiles keyed home and office, each with a name and a config holding an outbounds list;
     * the padding test relies on it ending with three closing braces.
     */
    static final String TWO = "{\"home\":{\"name\":\"Home\",\"config\":{\"outbounds\":[]}},"
            + "\"office\":{\"name\":\"Office\",\"config\":{\"outbounds\":[]}}}";
    /**
     * One refusal answer covers an unknown or null key, a consent screen that can't open and a
     * connect made while another waits for consent.
     */
    static final String REFUSED = "error profile_connect Сначала отключите VPN. Проверьте выбранный профиль.";
    /**
     * Keys come in the order home, office, and only key and name appear.
     */
    static final String LISTED = "success [{\"key\":\"home\",\"name\":\"Home\"},{\"key\":\"office\",\"name\":\"Office\"}]";

    @Before
    public void launch() throws Exception {
        Host.launch();
    }

    @After
    public void stopServices() {
        Host.stopServices();
    }

    /** `file`, then the user picks a file with these bytes; the answer of `file`. */
    static String importFile(byte[] bytes) throws Exception {
        // file answers null at once because its real answer comes after the pick, in Host.waiting.
        assertNull(Host.call("profiles", "file", null));
        Path file = Files.createTempFile("profiles", ".json");
        Files.write(file, bytes);
        file.toFile().deleteOnExit();
        // Delivers the file as the picker's result, after which the channel writes its answer into
        // Host.waiting.
        Host.pick(file.toString());
        return Host.waiting.text;
    }

    @Test
    public void importedFileIsStoredEncryptedAndListed() throws Exception {
        assertEquals("success []", Host.call("profiles", "list", null));
        assertEquals(LISTED, importFile(TWO.getBytes(StandardCharsets.UTF_8)));
        assertEquals(LISTED, Host.call("profiles", "list", null));
        byte[] stored = Files.readAllBytes(new File(Host.activity.getNoBackupFilesDir(), "external-profiles.enc").toPath());
        // ISO-8859-1 maps every byte to one char, so any raw bytes decode; a profile name stored
        // as plain text would show up here.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("Office"));
    }

    @Test
    public void oversizedOrNonTextFileIsRefusedAndTheStoredListKept() throws Exception {
        importFile(TWO.getBytes(StandardCharsets.UTF_8));
        // Exactly 512 KB is accepted; one byte more is not.
        String padded = TWO.replace("}}}", "}}" + " ".repeat(524288 - TWO.length()) + "}");
        assertEquals(LISTED, importFile(padded.getBytes(StandardCharsets.UTF_8)));
        String fail = "error profile_file Нужен текстовый файл до 512 КБ";
        // One byte over the limit gets the same answer as bad encoding and a profile without
        // config.
        assertEquals(fail, importFile((padded + " ").getBytes(StandardCharsets.UTF_8)));
        // 0xff and 0xfe are not valid UTF-8, so these bytes count as non-text.
        assertEquals(fail, importFile(new byte[]{'{', (byte) 0xff, (byte) 0xfe, '}'}));
        // Valid JSON whose profile has no config is refused with the same profile_file answer.
        assertEquals(fail, importFile("{\"home\":{\"name\":\"Home\"}}".getBytes(StandardCharsets.UTF_8)));
        // Every refused import left the stored list unchanged.
        assertEquals(LISTED, Host.call("profiles", "list", null));
    }

    @Test
    public void onePickAtATimeAndACancelledPickAnswersNull() {
        assertNull(Host.call("profiles", "file", null));
        // While a pick is pending, a second file call is refused as busy.
        assertEquals("error profile_busy Дождитесь выбора файла", Host.call("profiles", "file", null));
        Host.answerActivity(android.app.Activity.RESULT_CANCELED, null);
        // A cancelled pick answers success null and stores nothing.
        assertEquals("success null", Host.waiting.text);
        assertEquals("success []", Host.call("profiles", "list", null));
        // An unknown method answers notImplemented.
        assertEquals("notImplemented", Host.call("profiles", "teleport", null));
    }

    @Test
    public void connectWithAKeyStartsTheServiceInExternalMode() throws Exception {
        AddressEcho.start();
        // The tunnel network echoes this address, which the status later reports as exitIp.
        AddressEcho.publicAddress.put(HostTun.NET_ID, "198.51.100.7");
        importFile(TWO.getBytes(StandardCharsets.UTF_8));
        // connect answers null while the consent screen is open, and consent(true) then delivers
        // success null.
        assertNull(Host.call("profiles", "connect", "office"));
        Host.consent(true);
        assertEquals("success null", Host.waiting.text);
        Host.runServices();
        JSONObject status = null;
        // Polls every 100 ms for at most 20 seconds; if connected never comes, the assertions
        // below run against the last status read.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Host.idle(100)) {
            status = new JSONObject(Host.call("vpn", "status", null).substring("success ".length()));
            if (status.getString("state").equals("connected")) break;
        }
        assertEquals("external", status.getString("mode"));
        assertEquals("office", status.getString("profileId"));
        assertEquals("Office", status.getString("profileName"));
        // An external profile has no host: any exit address that the VPN shows is accepted.
        assertEquals("connected", status.getString("state"));
        assertEquals("198.51.100.7", status.getString("exitIp"));
    }

    @Test
    public void connectWithAMissingKeyIsRefused() throws Exception {
        // Before any import no key exists, so even office is refused.
        assertEquals(REFUSED, Host.call("profiles", "connect", "office"));
        importFile(TWO.getBytes(StandardCharsets.UTF_8));
        assertEquals(REFUSED, Host.call("profiles", "connect", "garage"));
        assertEquals(REFUSED, Host.call("profiles", "connect", null));
        assertNull(Host.activity.pendingProfile);
    }

    @Test
    public void aRefusedConnectLeavesTheConnectThatWaitsForConsentAndLaterOnesFree() throws Exception {
        importFile(TWO.getBytes(StandardCharsets.UTF_8));
        // With no activity able to open the consent screen, connect answers REFUSED at once and
        // leaves nothing pending, so the next connect can wait for consent.
        shadowOf(Host.activity.getApplication()).checkActivities(true); // the consent screen can't open
        assertEquals(REFUSED, Host.call("profiles", "connect", "office"));
        shadowOf(Host.activity.getApplication()).checkActivities(false);
        assertNull(Host.call("profiles", "connect", "office"));
        // A second connect while office waits for consent is refused, and consent then completes
        // the waiting office connect.
        assertEquals(REFUSED, Host.call("profiles", "connect", "home"));
        Host.consent(true);
        assertEquals("success null", Host.waiting.text);
        assertNotNull(shadowOf(Host.activity.getApplication()).getNextStartedService());
    }
}
