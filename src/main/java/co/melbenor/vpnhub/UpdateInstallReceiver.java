/*
 * Handles PackageInstaller status broadcasts for an update session and turns them into
 * UpdateManager's status and message. It reacts only to its own action and to the session id saved
 * in preferences. Success clears the saved session, manifest and APK. Pending user action stores
 * the confirmation intent for MainActivity to launch. Any other status leaves the update "ready"
 * for another attempt.
 */
package co.melbenor.vpnhub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import unnamed.DelayedPost;
import unnamed.UpdateManager;
import unnamed.VpnHelpers;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Initialised before the action check, so the static state is ready even for ignored
        // broadcasts.
        UpdateManager.INSTANCE.init(context);
        if (!VpnHelpers.objectsEqual(
                intent.getAction(),
                "co.melbenor.vpn.UPDATE_RESULT")) {
            return;
        }
        final int sessionId = intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID,
                -1);
        // The defaults differ (-1 for the extra, -2 for the preference), so a missing value on
        // both sides never matches; broadcasts from older sessions are ignored.
        if (sessionId < 0 || sessionId != UpdateManager.getPreferences().getInt("session", -2)) {
            return;
        }
        final int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateManager.getPreferences()
                    .edit()
                    .remove("session")
                    .remove("manifest")
                    .apply();
            UpdateManager.getVerifiedApkFile().delete();
            UpdateManager.pendingManifest = null;
            UpdateManager.status = "current";
            UpdateManager.message = "Приложение обновлено.";
            return;
        }
        // Covers failure, abort and every other non-success status; the session is forgotten so a
        // retry opens a new one.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            UpdateManager.getPreferences().edit().remove("session").apply();
            UpdateManager.pendingInstallIntent = null;
            UpdateManager.status = "ready";
            UpdateManager.message = "Обновление не установлено. Можно повторить установку.";
            return;
        }
        final Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without a confirmation intent there is nothing to launch, so the user is asked to start
        // the installation again.
        if (confirmation == null) {
            UpdateManager.status = "ready";
            UpdateManager.message = "Откройте установку снова.";
            return;
        }
        UpdateManager.pendingInstallIntent = confirmation;
        UpdateManager.status = "confirmation";
        UpdateManager.message = "Подтвердите установку обновления.";
        // After storing the intent and status, work is posted to the main-thread handler.
        UpdateManager.mainHandler.post(new DelayedPost(0));
    }
}
