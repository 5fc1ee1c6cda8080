/*
 * One Runnable dispatches on kind to unrelated jobs, each casting target to the type it needs.
 * Kind 0 stages and commits the verified update APK through a PackageInstaller session. Kinds 1 to
 * 5 make short calls, including lifecycle pause and stop events. Any other kind downloads, hashes
 * and checks the update, then promotes it to the verified APK file that kind 0 reads back. Both
 * update paths share UpdateManager's static state: the status and message strings, the "session"
 * preference, pendingDownload, downloadedBytes, downloadCancelled and activeConnection.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import co.melbenor.vpnhub.MainActivity;
import co.melbenor.vpnhub.UpdateDownloadService;
import co.melbenor.vpnhub.UpdateInstallReceiver;
import co.melbenor.vpnhub.MelbenorVpnService;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateTask implements Runnable {
    /**
     * Selects the branch in run(): 0 installs, 1 to 5 are the short jobs, and every other value,
     * negatives included, runs the download.
     */
    public final int kind;
    /**
     * A target of the wrong type for its kind fails with ClassCastException at that branch's cast.
     */
    public final Object target;

    public UpdateTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                UpdateInfo info = (UpdateInfo) this.target;
                // Stays -1 until createSession returns, so the cleanup after the catch abandons
                // only a session that this run created.
                int sessionId = -1;
                try {
                    // The stored APK is checked again before anything is staged; any Exception
                    // from here on reaches the catch, which resets status to "ready".
                    UpdateManager.verifyFileDigest(UpdateManager.getVerifiedApkFile(), info);
                    Context context = UpdateManager.context;
                    if (context == null) {
                        KotlinSupport.throwUninitialized("context");
                        throw null;
                    }
                    PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                    // Drop a session left over from an earlier attempt
                    int staleSession = UpdateManager.getPreferences().getInt("session", -1);
                    // -1 is the "no session" value; abandon failures are ignored so that an old id
                    // cannot stop a new install.
                    if (staleSession != -1) {
                        try {
                            packageInstaller.abandonSession(staleSession);
                        } catch (Throwable ignored) {
                        }
                    }
                    // A full install, marked as started by the user.
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Binds the session to the app's own package name, so the installer refuses an
                    // APK with a different package.
                    params.setAppPackageName("co.melbenor.vpnhub");
                    params.setSize(info.size);
                    params.setInstallReason(PackageManager.INSTALL_REASON_USER);
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= Build.VERSION_CODES.S) {
                        // Extra options are applied only on Android 12 (API 31) and later.
                        InstallerCompat.applyApi31Params(params);
                    }
                    sessionId = packageInstaller.createSession(params);
                    // The id is saved synchronously before any bytes are written, so a later run
                    // can abandon it; a failed save aborts into the cleanup path.
                    if (!UpdateManager.getPreferences().edit().putInt("session", sessionId).commit()) {
                        throw new IllegalStateException("Check failed.");
                    }
                    PackageInstaller.Session session = packageInstaller.openSession(sessionId);
                    try {
                        // The whole file is written as one entry named base.apk, from offset 0,
                        // with info.size declared as its length.
                        OutputStream out = session.openWrite("base.apk", 0L, info.size);
                        try {
                            FileInputStream input = new FileInputStream(UpdateManager.getVerifiedApkFile());
                            try {
                                // Each stream is closed on the normal path; on a Throwable,
                                // closeFinally closes it alongside the pending error and the error
                                // is rethrown.
                                KotlinSupport.copyStream(input, out);
                            } catch (Throwable t) {
                                CloseUtil.closeFinally(input, t);
                                throw t;
                            }
                            input.close();
                            // Forces the staged bytes to storage before the stream is closed and
                            // the session is committed.
                            session.fsync(out);
                        } catch (Throwable t) {
                            CloseUtil.closeFinally(out, t);
                            throw t;
                        }
                        out.close();
                        Context intentContext = UpdateManager.context;
                        if (intentContext == null) {
                            KotlinSupport.throwUninitialized("context");
                            throw null;
                        }
                        Intent intent = new Intent(intentContext, UpdateInstallReceiver.class)
                                .setAction("co.melbenor.vpn.UPDATE_RESULT");
                        // FLAG_UPDATE_CURRENT, plus FLAG_MUTABLE on Android 12+
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (sdk >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                        Context broadcastContext = UpdateManager.context;
                        if (broadcastContext == null) {
                            KotlinSupport.throwUninitialized("context");
                            throw null;
                        }
                        // The session id is the request code, so FLAG_UPDATE_CURRENT refreshes
                        // only this session's PendingIntent.
                        IntentSender intentSender = PendingIntent.getBroadcast(broadcastContext, sessionId, intent, flags)
                                .getIntentSender();
                        // Status is set before the VPN check; if that check throws, the catch
                        // replaces it with "ready". The message asks the user to confirm the
                        // update in the Android dialog.
                        UpdateManager.status = "installing";
                        UpdateManager.message = "Подтвердите обновление в окне Android.";
                        // The update is not installed while the VPN service is active
                        if (MelbenorVpnService.running) {
                            // While the VPN service's running flag is set, this throw skips
                            // commit; the session is then abandoned and the preference cleared.
                            throw new IllegalStateException("Check failed.");
                        }
                        // Hands the session to the system, which reports the outcome to
                        // UpdateInstallReceiver through the broadcast.
                        session.commit(intentSender);
                    } catch (Throwable t) {
                        CloseUtil.closeFinally(session, t);
                        throw t;
                    }
                    session.close();
                    // On success the saved "session" id stays in preferences, and the next install
                    // run abandons it first.
                    return;
                } catch (Exception ignored) {
                }
                // Failure path: abandon this run's session if one was created, drop the saved id
                // asynchronously, and report that installation did not finish.
                if (sessionId != -1) {
                    try {
                        Context context = UpdateManager.context;
                        if (context == null) {
                            KotlinSupport.throwUninitialized("context");
                            throw null;
                        }
                        context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
                    } catch (Throwable ignored) {
                    }
                }
                UpdateManager.getPreferences().edit().remove("session").apply();
                UpdateManager.status = "ready";
                UpdateManager.message = "Установка не завершена. Повторите попытку.";
                return;
            }
            // Kinds 1 to 4 each make one fixed call; kinds 2 and 3 report errors with the codes
            // profile_file and app_routing (a text file up to 512 KB is needed; app settings could
            // not be saved).
            case 1:
                ((FontHolder) this.target).loader.jni.prefetchDefaultFontManager();
                return;
            case 2:
                ((BridgeCallback) this.target).error("profile_file", "Нужен текстовый файл до 512 КБ", null);
                return;
            case 3:
                ((BridgeCallback) this.target).error("app_routing", "Не удалось сохранить настройки приложений", null);
                return;
            case 4:
                ((ProfileEditor) this.target).update(false);
                return;
            case 5: {
                // ON_PAUSE goes out only when no activity is resumed. ON_STOP goes out only when
                // none is started and a pause has been sent, now or earlier, so stop never comes
                // before pause.
                ProcessLifecycleTracker tracker = (ProcessLifecycleTracker) this.target;
                LifecycleStateHolder registry = tracker.mRegistry;
                if (tracker.mResumedCounter == 0) {
                    tracker.mPauseSent = true;
                    registry.handleLifecycleEvent(LifecycleEvent.ON_PAUSE);
                }
                if (tracker.mStartedCounter == 0 && tracker.mPauseSent) {
                    registry.handleLifecycleEvent(LifecycleEvent.ON_STOP);
                    tracker.mStopSent = true;
                }
                return;
            }
            default: {
                UpdateDownloadService service = (UpdateDownloadService) this.target;
                KeyValue pending;
                // Reading and clearing the request under the UpdateManager.INSTANCE lock lets only
                // one run take each request; a run that finds none just stops the service.
                synchronized (UpdateManager.INSTANCE) {
                    pending = UpdateManager.pendingDownload;
                    UpdateManager.pendingDownload = null;
                }
                if (pending == null) {
                    service.stopSelf();
                    return;
                }
                // The pair's key is the update info and its value is the channel name.
                UpdateInfo info = (UpdateInfo) pending.key;
                String channel = (String) pending.value;
                try {
                    try {
                        // Clears any partial file left by an earlier attempt.
                        UpdateManager.getDownloadPartFile().delete();
                        HttpsURLConnection connection = UpdateManager.openUpdateConnection(info.url);
                        // Published so that other code can reach the connection; the finally block
                        // disconnects it and clears the reference.
                        UpdateManager.activeConnection = connection;
                        // Any channel other than "hub-public" fails into the catch, which sets
                        // status to "error".
                        if (!KotlinSupport.areEqual(channel, "hub-public")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        // Requires HTTP 200 and a Content-Length equal to info.size; an unknown
                        // length reads as -1 and fails.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                                || connection.getContentLengthLong() != info.size) {
                            throw new IllegalStateException("Check failed.");
                        }
                        String contentEncoding = connection.getContentEncoding();
                        // Only an empty or "identity" encoding passes, so the counted and hashed
                        // bytes are the raw file and not, for example, gzip output.
                        if (contentEncoding != null && contentEncoding.length() != 0
                                && !KotlinSupport.areEqual(connection.getContentEncoding(), "identity")) {
                            throw new IllegalStateException("Check failed.");
                        }
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or
                        // cut the 30-minute limit.
                        long startedAt = SystemClock.elapsedRealtime();
                        InputStream inputStream = connection.getInputStream();
                        try {
                            FileOutputStream fileOutputStream = new FileOutputStream(UpdateManager.getDownloadPartFile());
                            try {
                                byte[] buffer = new byte[65536];
                                // Set only at end of stream; leaving the loop by cancellation or
                                // timeout leaves it false, and the check below throws.
                                boolean complete = false;
                                // Gives up when cancelled or after 30 minutes
                                while (!UpdateManager.downloadCancelled
                                        && SystemClock.elapsedRealtime() - startedAt < TimeUnit.MINUTES.toMillis(30)) {
                                    int read = inputStream.read(buffer);
                                    if (read < 0) {
                                        // The file is synced to storage before the download counts
                                        // as complete.
                                        fileOutputStream.getFD().sync();
                                        complete = true;
                                        break;
                                    }
                                    UpdateManager.downloadedBytes += read;
                                    // Going past info.size aborts at once rather than after the
                                    // whole body has arrived.
                                    if (UpdateManager.downloadedBytes > info.size) {
                                        throw new IllegalStateException("Check failed.");
                                    }
                                    digest.update(buffer, 0, read);
                                    fileOutputStream.write(buffer, 0, read);
                                    // The long product avoids int overflow: 500,000 of 2,000,000
                                    // bytes gives 50,000,000 / 2,000,000 = 25. A size of 0 never
                                    // reaches the division, because the first byte already exceeds
                                    // it.
                                    int percent = (int) (UpdateManager.downloadedBytes * 100L / info.size);
                                    // The notification with id 50 is rebuilt only when the whole
                                    // percentage changes, at most about 101 times per download.
                                    if (percent != service.progress) {
                                        service.progress = percent;
                                        service.getSystemService(NotificationManager.class)
                                                .notify(50, service.buildNotification(percent));
                                    }
                                }
                                if (!complete) {
                                    throw new IllegalStateException("Check failed.");
                                }
                            } catch (Throwable t) {
                                CloseUtil.closeFinally(fileOutputStream, t);
                                throw t;
                            }
                            fileOutputStream.close();
                        } catch (Throwable t) {
                            CloseUtil.closeFinally(inputStream, t);
                            throw t;
                        }
                        inputStream.close();
                        if (UpdateManager.downloadedBytes != info.size) {
                            throw new IllegalStateException("Check failed.");
                        }
                        byte[] hash = digest.digest();
                        // The hex text is compared with equals, so the expected digest must match
                        // toHex's letter case.
                        if (!UpdateManager.toHex(hash).equals(info.sha256)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        UpdateManager.status = "verifying";
                        // The message tells the user that the update signature is being checked.
                        UpdateManager.message = "Проверяем подпись обновления…";
                        // The archive is checked against info while it is still the part file, so
                        // a rejected file is never promoted.
                        UpdateManager.verifyPackageArchive(UpdateManager.getDownloadPartFile(), info);
                        // The old verified file is removed first, then the part file is renamed
                        // into its place; a failed rename or a failed read-only flag sends the run
                        // to the error path.
                        UpdateManager.getVerifiedApkFile().delete();
                        if (!UpdateManager.getDownloadPartFile().renameTo(UpdateManager.getVerifiedApkFile())) {
                            throw new IllegalStateException("Check failed.");
                        }
                        if (!UpdateManager.getVerifiedApkFile().setReadOnly()) {
                            throw new IllegalStateException("Check failed.");
                        }
                        UpdateManager.status = "ready";
                        // The message says the update is verified and can be installed.
                        UpdateManager.message = "Обновление проверено. Можно установить.";
                        UpdateManager.mainHandler.post(new DelayedPost(2));
                    } catch (Exception e) {
                        // Any failure clears downloadRequested and the part file. The message then
                        // says either that the download was cancelled or that the download or
                        // check failed and should be retried.
                        UpdateManager.downloadRequested = false;
                        UpdateManager.getDownloadPartFile().delete();
                        UpdateManager.status = "error";
                        UpdateManager.message = UpdateManager.downloadCancelled
                                ? "Загрузка отменена"
                                : "Загрузка или проверка обновления не удалась. Повторите загрузку.";
                    }
                } finally {
                    // Runs after success and failure alike: the connection is dropped, the
                    // reference cleared and the service stopped.
                    HttpURLConnection activeConnection = UpdateManager.activeConnection;
                    if (activeConnection != null) {
                        activeConnection.disconnect();
                    }
                    UpdateManager.activeConnection = null;
                    service.stopSelf();
                }
                return;
            }
        }
    }
}
