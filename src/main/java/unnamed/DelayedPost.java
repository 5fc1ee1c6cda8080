/*
 * kind picks one of three update steps. They share UpdateManager's static state (status, message,
 * pendingManifest, downloadRequested) and reach the activity only through a weak reference. status
 * is a string state: these steps read "confirmation" and "ready", and they write "available",
 * "current" or "error" with a matching message.
 */
package unnamed;

import android.os.Build;

import co.melbenor.vpnhub.MainActivity;
import co.melbenor.vpnhub.MelbenorVpnService;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Update steps picked by kind: 1 checks the manifest (on UpdateManager.executor); 0 relaunches the
 * installer confirmation and 2 starts the install after a verified download (both on the main
 * thread, for the resumed activity, if any; otherwise MainActivity.onResume does the same).
 */
public final class DelayedPost implements Runnable {
    public final int kind;

    public DelayedPost(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The reference may be unset or cleared; activity is then null, and kinds 0 and 2 do
        // nothing.
        WeakReference ref = UpdateManager.activityRef;
        MainActivity activity = ref != null ? (MainActivity) ref.get() : null;
        switch (this.kind) {
            case 0:
                // Relaunches only while status is still "confirmation", so a post that runs after
                // the state has changed is dropped.
                if (activity != null && VpnHelpers.objectsEqual(UpdateManager.status, "confirmation")) {
                    UpdateManager.launchPendingInstall(activity);
                }
                return;
            case 1: {
                HttpsURLConnection connection = null;
                try {
                    connection = UpdateManager.openUpdateConnection("/acme/vpn-hub/android.json");
                    // Redirects are not followed, so anything but 200 fails the check.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        // Thrown to reach the shared catch, which sets the error status; finally
                        // still disconnects.
                        throw new IllegalStateException("Check failed.");
                    }
                    InputStream input = connection.getInputStream();
                    byte[] bytes;
                    try {
                        // A manifest is small; a body over 64 KiB is refused.
                        bytes = input.readNBytes(65537);
                    } catch (Throwable t) {
                        // Closes the stream, attaches any close failure to t, then rethrows t
                        // unchanged.
                        Closeables.closeFinally(input, t);
                        throw t;
                    }
                    // Closed outside the try, so a close failure on the success path goes to the
                    // outer catch instead.
                    input.close();
                    // Asking for 65537 bytes is enough to spot an oversize body without reading
                    // all of it: exactly 65536 passes, and a 70,000-byte body returns 65537 and
                    // fails.
                    if (bytes.length > 65536) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String body = new String(bytes, StandardCharsets.UTF_8);
                    UpdateInfo info = AtomicHelper.parseManifest(body);
                    // The version comparison and the four writes that follow all happen under
                    // UpdateManager.INSTANCE's monitor.
                    synchronized (UpdateManager.INSTANCE) {
                        // The manifest text is kept, so init restores a finished download after a restart.
                        if (info.versionCode > (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? UpdateManager.getInstalledPackageInfo().getLongVersionCode() : UpdateManager.getInstalledPackageInfo().versionCode)) {
                            // Reached only for a strictly higher versionCode; a manifest of 42
                            // against installed 42 takes the else branch.
                            UpdateManager.pendingManifest = info;
                            // apply saves to disk in the background; the in-memory fields are
                            // already set for this process.
                            UpdateManager.getPreferences().edit().putString("manifest", body).apply();
                            UpdateManager.status = "available";
                            UpdateManager.message = "Доступна версия " + info.versionName + ".";
                        } else {
                            UpdateManager.pendingManifest = null;
                            // Removing the stored text too keeps the saved manifest in step with a
                            // null pendingManifest.
                            UpdateManager.getPreferences().edit().remove("manifest").apply();
                            UpdateManager.status = "current";
                            UpdateManager.message = "Установлена последняя версия.";
                        }
                    }
                } catch (Throwable t) {
                    // Any failure lands here, parse errors and both size and status checks
                    // included, and sets the error status and a retry message.
                    UpdateManager.status = "error";
                    UpdateManager.message = "Не удалось проверить обновления. Повторите.";
                } finally {
                    // null when openUpdateConnection itself threw.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                return;
            }
            // Every kind other than 0 and 1 lands here, not just 2.
            default:
                // The same step as the last branch of MainActivity.onResume.
                if (activity != null && UpdateManager.downloadRequested && VpnHelpers.objectsEqual(UpdateManager.status, "ready") && !MelbenorVpnService.running) {
                    UpdateManager.INSTANCE.install(activity);
                }
                return;
        }
    }
}
