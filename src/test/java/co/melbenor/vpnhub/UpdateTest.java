/*
 * Walks the updates channel through Host.call against a local UpdateServer that serves a manifest
 * and archives from a per-test temporary folder. Check, download and install are asynchronous: a
 * call starts the job, Host.awaitUpdates waits for it, and status reads the resulting state. The
 * states are available, current, downloading, ready, permission, verifying, installing and error.
 * Installer.allow delivers the return from the permission screen, and Installer.result delivers
 * the install session's outcome. Installs are disallowed before each test, and the tests that need
 * them allow them again.
 */
package co.melbenor.vpnhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import host.Host;
import host.HostPackageParser;
import host.Installer;
import host.UpdateServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.UpdateManager;

/** The updates channel: check the served manifest, download and verify release 2, install it (installed: 1). */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The message for every failed verification: other digest, unsigned archive or another package
     * name.
     */
    static final String FAILED = "Загрузка или проверка обновления не удалась. Повторите загрузку.";
    /**
     * A fresh folder per test, so each test serves only the releases it adds; with none the
     * manifest is absent.
     */
    @Rule public TemporaryFolder served = new TemporaryFolder();

    @Before
    public void launch() throws Exception {
        Host.launch();
        allowInstalls(false);
        UpdateServer.start(served.getRoot().toPath());
    }

    static JSONObject call(String method, String payload) throws Exception {
        String answer = Host.call("updates", method, payload);
        assertTrue(answer, answer.startsWith("success {"));
        // 8 is the length of the success prefix; the assertion above ensures a JSON object
        // follows.
        return new JSONObject(answer.substring(8));
    }

    /** The app's status once the check of the served manifest finished. */
    static JSONObject check() throws Exception {
        call("check", null);
        // check only starts the job, so status is read after it finishes.
        Host.awaitUpdates();
        return call("status", null);
    }

    /** Checks, downloads release 2 and answers the status once the download service finished. */
    static JSONObject download() throws Exception {
        check();
        // The payload names the public ticket and the manifest's versionCode; download answers
        // downloading at once, and the work runs in the service that Host.runServices starts.
        assertEquals("downloading", call("download", "{\"ticket\":\"hub-public\",\"versionCode\":2}").getString("state"));
        Host.runServices();
        Host.awaitUpdates();
        return call("status", null);
    }

    /** Installs from this app allowed in the system settings (Robolectric keeps this across tests). */
    static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
    }

    @Test
    public void checkFindsHigherVersionAvailable() throws Exception {
        // false serves the archive with a matching digest; true, used below, serves a different
        // digest.
        UpdateServer.release(2, "2.0", false);
        JSONObject status = check();
        assertEquals("available", status.getString("state"));
        assertEquals(2, status.getLong("versionCode"));
        assertEquals("2.0", status.getString("versionName"));
    }

    @Test
    public void checkOfInstalledVersionIsCurrent() throws Exception {
        UpdateServer.release(1, "1.0", false);
        JSONObject status = check();
        assertEquals("current", status.getString("state"));
        // versionCode is null when no update is offered.
        assertTrue(status.isNull("versionCode"));
    }

    @Test
    public void checkWithoutManifestIsError() throws Exception {
        // Nothing was released, so the manifest fetch fails and the state is error.
        assertEquals("error", check().getString("state"));
    }

    @Test
    public void downloadReachesReady() throws Exception {
        UpdateServer.release(2, "2.0", false);
        JSONObject status = download();
        assertEquals("ready", status.getString("state"));
        // Ready means all size bytes arrived and the file passed verification.
        assertEquals(status.getLong("size"), status.getLong("downloaded"));
        assertTrue(UpdateManager.getVerifiedApkFile().isFile());
    }

    @Test
    public void downloadWithOtherDigestEndsError() throws Exception {
        UpdateServer.release(2, "2.0", true);
        JSONObject status = download();
        assertEquals("error", status.getString("state"));
        assertEquals(FAILED, status.getString("message"));
        // A failed verification leaves no verified file.
        assertFalse(UpdateManager.getVerifiedApkFile().exists());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        UpdateServer.release(2, "2.0", false);
        check();
        call("download", "{\"ticket\":\"hub-public\",\"versionCode\":2}");
        // cancel comes before Host.runServices starts the download service, and the download then
        // ends as cancelled.
        call("cancel", null);
        Host.runServices();
        Host.awaitUpdates();
        JSONObject status = call("status", null);
        assertEquals("error", status.getString("state"));
        assertEquals("Загрузка отменена", status.getString("message"));
    }

    @Test
    public void downloadNeedsPublicTicketAndManifestVersion() throws Exception {
        UpdateServer.release(2, "2.0", false);
        check();
        // Ticket beta, versionCode 3, which isn't the manifest's 2, and a missing versionCode are
        // each refused, and the checked state stays available.
        assertTrue(Host.call("updates", "download", "{\"ticket\":\"beta\",\"versionCode\":2}").startsWith("error update_error"));
        assertTrue(Host.call("updates", "download", "{\"ticket\":\"hub-public\",\"versionCode\":3}").startsWith("error update_error"));
        assertTrue(Host.call("updates", "download", "{\"ticket\":\"hub-public\"}").startsWith("error update_error"));
        assertEquals("available", call("status", null).getString("state"));
    }

    @Test
    public void archiveThatIsUnsignedOrAnotherAppEndsError() throws Exception {
        // An archive with no certificate is unsigned; the next one is signed but names another
        // package.
        UpdateServer.release(2, "2.0", HostPackageParser.archive("co.melbenor.vpnhub", 2, "2.0", null));
        assertEquals("error", download().getString("state"));
        UpdateServer.release(2, "2.0", HostPackageParser.archive("co.example.other", 2, "2.0", HostPackageParser.certificate()));
        JSONObject status = download();
        assertEquals("error", status.getString("state"));
        assertEquals(FAILED, status.getString("message"));
    }

    @Test
    public void installWithoutPermissionAsksForItAndInstallsOnReturn() throws Exception {
        UpdateServer.release(2, "2.0", false);
        download();
        // Without install permission the answer is permission, and the app opens the
        // unknown-sources settings screen for its own package.
        assertEquals("permission", call("install", null).getString("state"));
        Intent screen = shadowOf(Host.activity).peekNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", screen.getAction());
        assertEquals("package:co.melbenor.vpnhub", screen.getDataString());
        // Returning from the settings with permission given starts the install with no further
        // install call.
        Installer.allow(true);
        Host.awaitUpdates();
        assertEquals("installing", call("status", null).getString("state"));
    }

    @Test
    public void installWithPermissionThenSuccessIsCurrent() throws Exception {
        allowInstalls(true);
        UpdateServer.release(2, "2.0", false);
        download();
        // With permission the archive is verified again first, and then an install session opens
        // for this package.
        assertEquals("verifying", call("install", null).getString("state"));
        Host.awaitUpdates();
        assertEquals("installing", call("status", null).getString("state"));
        assertEquals("co.melbenor.vpnhub", RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInstaller().getMySessions().get(0).getAppPackageName());
        // A success result brings the state back to current and removes the verified file.
        Installer.result("success");
        JSONObject status = call("status", null);
        assertEquals("current", status.getString("state"));
        assertTrue(status.isNull("versionCode"));
        assertFalse(UpdateManager.getVerifiedApkFile().exists());
    }

    @Test
    public void confirmationRelaunchesInstallerAndFailureLeavesReady() throws Exception {
        allowInstalls(true);
        UpdateServer.release(2, "2.0", false);
        download();
        call("install", null);
        Host.awaitUpdates();
        // confirm keeps the state installing and launches the system's confirmation screen.
        Installer.result("confirm");
        assertEquals("installing", call("status", null).getString("state"));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(Host.activity).getNextStartedActivity().getAction());
        Installer.result("failure");
        // A failed install falls back to ready, so install can be called again and verifies anew.
        assertEquals("ready", call("status", null).getString("state"));
        assertEquals("verifying", call("install", null).getString("state"));
        Host.awaitUpdates();
        assertEquals("installing", call("status", null).getString("state"));
    }

    @Test
    public void consentGivenWhileTheUpdateInstallsStartsNoVpnAndSaysSo() throws Exception {
        allowInstalls(true);
        UpdateServer.release(2, "2.0", false);
        download();
        // connect answers null because it waits for consent; the install starts while it waits.
        assertNull(Host.call("vpn", "connect", VpnServiceTest.profile(VpnServiceTest.EXIT)));
        call("install", null);
        Host.awaitUpdates();
        Host.consent(true);
        // Consent given while the update installs starts no service and answers start_failed.
        assertEquals("error start_failed Не удалось запустить VPN-службу", Host.waiting.text);
        assertNull(shadowOf(Host.activity.getApplication()).getNextStartedService());
    }

    @Test
    public void restartKeepsVerifiedDownloadReady() throws Exception {
        UpdateServer.release(2, "2.0", false);
        download();
        // A relaunch reads the stored state back: the verified download is still ready for
        // versionCode 2.
        Host.launch(); // a new process
        JSONObject status = call("status", null);
        assertEquals("ready", status.getString("state"));
        assertEquals(2, status.getLong("versionCode"));
    }
}
