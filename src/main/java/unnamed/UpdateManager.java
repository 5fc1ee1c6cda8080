/*
 * Drives in-app self-update as a status machine shared through static fields: checking,
 * downloading, verifying and installing an APK fetched from one fixed update host. Synchronized
 * entry points start each step only from the statuses that allow it and hand long work to a
 * single-thread executor or a foreground download service, while status, message, pendingManifest
 * and downloadedBytes are volatile so other threads and getStatus see progress. init must run
 * first, because every file, preference and package lookup needs the stored application context. A
 * downloaded APK passes only if its SHA-256 digest, size, package name, version, minimum SDK and
 * signing certificates all match.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import co.melbenor.vpnhub.MainActivity;
import co.melbenor.vpnhub.UpdateDownloadService;
import co.melbenor.vpnhub.MelbenorVpnService;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class UpdateManager {
    /**
     * Application context set once by init; each helper that needs it calls throwUninitialized
     * while it is null.
     */
    public static Context context = null;
    /**
     * Install intent waiting for launchPendingInstall, which consumes it at most once.
     */
    public static Intent pendingInstallIntent = null;
    public static volatile UpdateInfo pendingManifest = null;
    public static KeyValue pendingDownload = null;
    public static volatile HttpsURLConnection activeConnection = null;
    public static volatile boolean downloadRequested = false;
    /**
     * One of the status strings tested below: idle, checking, available, downloading, ready,
     * permission, verifying, confirmation, installing or error.
     */
    public static volatile String status = "idle";
    public static boolean permissionRequested = false;
    public static volatile boolean downloadCancelled = false;
    public static volatile String message = "";
    /**
     * One thread runs queued update tasks one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static WeakReference activityRef = null;
    public static final UpdateManager INSTANCE = new UpdateManager();
    /**
     * Bytes of the update received so far, reported by getStatus as downloaded.
     */
    public static volatile long downloadedBytes = 0;

    public final synchronized void checkForUpdates() {
        // Calls while work is in flight are ignored; any other status, such as idle, ready or
        // error, starts a new check.
        if (ListsUtil.listOf(new String[]{"checking", "downloading", "verifying", "installing", "confirmation"}).contains(status)) {
            return;
        }
        status = "checking";
        message = "Проверяем обновления…";
        // DelayedPost(1) runs on the executor, not on the calling thread.
        executor.execute(new DelayedPost(1));
    }

    public final synchronized void init(Context context) {
        // getClass() serves as a null check, so a null context throws immediately.
        context.getClass();
        // Only the first call does anything; later calls keep the original context and state.
        if (INSTANCE.context == null) {
            Context applicationContext = context.getApplicationContext();
            applicationContext.getClass();
            INSTANCE.context = applicationContext;
            String savedManifest = getPreferences().getString("manifest", null);
            UpdateInfo updateInfo = null;
            if (savedManifest != null) {
                // An unparsable saved manifest is treated as absent rather than failing startup.
                Object parsed = null;
                try {
                    parsed = AtomicHelper.parseManifest(savedManifest);
                } catch (Throwable th) {
                    parsed = new Failure(th);
                }
                if (!(parsed instanceof Failure)) {
                    updateInfo = (UpdateInfo) parsed;
                }
            }
            // Keep a previously verified download only if it is still newer than the installed build.
            if ((updateInfo != null) && updateInfo.versionCode > (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? getInstalledPackageInfo().getLongVersionCode() : getInstalledPackageInfo().versionCode) && getVerifiedApkFile().isFile() && getVerifiedApkFile().length() == updateInfo.size) {
                // For example, a saved manifest with versionCode 42 and size 5000000, an installed
                // build 41 and a 5000000-byte verified.apk restore the ready state with the
                // download shown as complete.
                pendingManifest = updateInfo;
                status = "ready";
                downloadedBytes = updateInfo.size;
                message = "Обновление скачано. Можно установить.";
            } else {
                // Otherwise the stale APK and the saved manifest and session are removed, so no
                // outdated update is offered.
                getVerifiedApkFile().delete();
                getPreferences().edit().remove("manifest").remove("session").apply();
            }
            // A partial download never survives a restart.
            getDownloadPartFile().delete();
        }
    }

    public final synchronized void install(MainActivity activity) {
        activity.getClass();
        // In confirmation the prepared install intent is launched again instead of repeating
        // verification.
        if (VpnHelpers.objectsEqual(status, "confirmation")) {
            launchPendingInstall(activity);
            return;
        }
        if (!ListsUtil.listOf(new String[]{"ready", "permission"}).contains(status)) {
            throw new IllegalStateException("Check failed.");
        }
        // Installation is refused while the VPN service reports running.
        if (MelbenorVpnService.running) {
            throw new IllegalStateException("Disconnect VPN before installation");
        }
        UpdateInfo updateInfo = pendingManifest;
        if (updateInfo == null) {
            throw new IllegalStateException("No update");
        }
        downloadRequested = false;
        Context context = INSTANCE.context;
        if (context == null) {
            VpnHelpers.throwUninitialized("context");
            throw null;
        }
        // Without permission to install packages, the settings page for this package's
        // unknown-source access is opened and status waits in permission; install is allowed again
        // from that status.
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            status = "permission";
            message = "Разрешите VPN Hub установку обновлений и вернитесь в приложение.";
            permissionRequested = true;
            Context appContext = INSTANCE.context;
            if (appContext == null) {
                VpnHelpers.throwUninitialized("context");
                throw null;
            }
            Uri uri = Uri.parse("package:" + appContext.getPackageName());
            activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", uri));
            return;
        }
        status = "verifying";
        downloadRequested = false;
        message = "Готовим установку обновления…";
        // UpdateTask receives the manifest captured above, so a later change to pendingManifest
        // does not reach it.
        executor.execute(new UpdateTask(0, updateInfo));
    }

    public final synchronized void startDownload(MainActivity activity, String channel, long versionCode) {
        activity.getClass();
        if (!ListsUtil.listOf(new String[]{"available", "error"}).contains(status)) {
            throw new IllegalStateException("Check failed.");
        }
        UpdateInfo updateInfo = pendingManifest;
        if (updateInfo == null) {
            throw new IllegalStateException("Check for updates first");
        }
        // The caller's versionCode must be the current manifest's and still newer than the
        // installed build, so a request naming another version is refused.
        if (updateInfo.versionCode != versionCode || updateInfo.versionCode <= (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? getInstalledPackageInfo().getLongVersionCode() : getInstalledPackageInfo().versionCode)) {
            throw new IllegalStateException("Check failed.");
        }
        if (!channel.equals("hub-public")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // The manifest and channel are paired in pendingDownload before the service is started.
        pendingDownload = new KeyValue(updateInfo, channel);
        downloadCancelled = false;
        downloadedBytes = 0L;
        status = "downloading";
        message = "Скачиваем обновление…";
        downloadRequested = true;
        try {
            // If the foreground service cannot start, status rolls back to error, from which
            // startDownload is allowed again, and the exception still reaches the caller.
            activity.startForegroundService(new Intent(activity, UpdateDownloadService.class));
        } catch (Exception e) {
            pendingDownload = null;
            status = "error";
            message = "Не удалось начать загрузку. Повторите.";
            throw e;
        }
    }

    public final synchronized Map getStatus() {
        // Ten fixed keys; the update fields are null while no manifest is held.
        Pair[] pairs = new Pair[10];
        pairs[0] = new Pair("supported", Boolean.TRUE);
        pairs[1] = new Pair("state", status);
        pairs[2] = new Pair("message", message);
        // A null versionName is reported as an empty string.
        String installedVersion = getInstalledPackageInfo().versionName;
        if (installedVersion == null) {
            installedVersion = "";
        }
        pairs[3] = new Pair("installedVersion", installedVersion);
        pairs[4] = new Pair("installedCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Long.valueOf(getInstalledPackageInfo().getLongVersionCode()) : Long.valueOf(getInstalledPackageInfo().versionCode));
        UpdateInfo updateInfo = pendingManifest;
        pairs[5] = new Pair("versionName", updateInfo != null ? updateInfo.versionName : null);
        pairs[6] = new Pair("versionCode", updateInfo != null ? Long.valueOf(updateInfo.versionCode) : null);
        pairs[7] = new Pair("notes", updateInfo != null ? updateInfo.notes : null);
        pairs[8] = new Pair("size", updateInfo != null ? Long.valueOf(updateInfo.size) : null);
        pairs[9] = new Pair("downloaded", Long.valueOf(downloadedBytes));
        return JsonUtils.mapOf(pairs);
    }

    /**
     * Covers the stages after a download, including waiting for install permission; checking and
     * downloading do not count. It is unsynchronized and reads the volatile status.
     */
    public static boolean isInstallInProgress() {
        return ListsUtil.listOf(new String[]{"verifying", "installing", "confirmation", "permission"}).contains(status);
    }

    public static void launchPendingInstall(MainActivity activity) {
        Intent intent = pendingInstallIntent;
        if (intent == null) {
            return;
        }
        // The intent is cleared before launching, so it is used at most once; on failure status
        // returns to ready, which install accepts, so installation can be started again.
        pendingInstallIntent = null;
        try {
            activity.startActivity(intent);
            status = "installing";
        } catch (Exception e) {
            status = "ready";
            message = "Не удалось открыть установку Android. Повторите.";
        }
    }

    public static void verifyFileDigest(File file, UpdateInfo updateInfo) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                // 64 KiB chunks keep memory use fixed however large the APK is.
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    // read returns -1 at end of file, ending the loop.
                    if (read < 0) {
                        break;
                    } else {
                        messageDigest.update(buffer, 0, read);
                    }
                }
            } catch (Throwable th) {
                // On a read error the stream is closed through closeFinally with that error before
                // it is rethrown; the normal path closes it below.
                try {
                    throw th;
                } finally {
                    Closeables.closeFinally(fileInputStream, th);
                }
            }
            fileInputStream.close();
            byte[] digest = messageDigest.digest();
            digest.getClass();
            // The stored digest must be lowercase hex to match, since toHex emits lowercase and
            // equals is case-sensitive.
            if (!toHex(digest).equals(updateInfo.sha256)) {
                Checks.failCheck("Check failed.");
                return;
            }
            // Archive checks run only after the digest matched.
            verifyPackageArchive(file, updateInfo);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static PackageInfo getInstalledPackageInfo() {
        try {
            Context context = INSTANCE.context;
            if (context == null) {
                VpnHelpers.throwUninitialized("context");
                throw null;
            }
            PackageManager packageManager = context.getPackageManager();
            Context appContext = INSTANCE.context;
            if (appContext == null) {
                VpnHelpers.throwUninitialized("context");
                throw null;
            }
            // Signing data is requested so getSignatureHashes can compare certificates: signing
            // certificates from Android P on, legacy signatures before.
            PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            packageInfo.getClass();
            return packageInfo;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static File getDownloadPartFile() {
        Context context = INSTANCE.context;
        if (context == null) {
            VpnHelpers.throwUninitialized("context");
            throw null;
        }
        // Both update files live in the no-backup directory; mkdirs runs on each call and just
        // returns false when the directory already exists.
        File updatesDir = new File(context.getNoBackupFilesDir(), "updates");
        updatesDir.mkdirs();
        return new File(updatesDir, "download.part");
    }

    public static File getVerifiedApkFile() {
        Context context = INSTANCE.context;
        if (context == null) {
            VpnHelpers.throwUninitialized("context");
            throw null;
        }
        File updatesDir = new File(context.getNoBackupFilesDir(), "updates");
        updatesDir.mkdirs();
        return new File(updatesDir, "verified.apk");
    }

    public static SharedPreferences getPreferences() {
        Context context = INSTANCE.context;
        if (context == null) {
            VpnHelpers.throwUninitialized("context");
            throw null;
        }
        return context.getSharedPreferences("melbenor_updates", Context.MODE_PRIVATE);
    }

    public static Set getSignatureHashes(PackageInfo packageInfo) {
        try {
            SigningInfo signingInfo;
            Signature[] apkContentsSigners;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signingInfo = packageInfo.signingInfo;
                if (signingInfo != null) {
                    apkContentsSigners = signingInfo.getApkContentsSigners();
                } else {
                    apkContentsSigners = null;
                }
            } else {
                apkContentsSigners = packageInfo.signatures;
            }
            // A package without signers fails the check rather than comparing empty sets.
            if (apkContentsSigners != null && apkContentsSigners.length != 0) {
                ArrayList hashes = new ArrayList(apkContentsSigners.length);
                for (Signature signature : apkContentsSigners) {
                    // Each certificate gets its own SHA-256 hash in hex; collecting them into a
                    // set makes signer order irrelevant and merges duplicates.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                    digest.getClass();
                    hashes.add(toHex(digest));
                }
                return ListUtils.toSet(hashes);
            }
            Checks.failCheck("Check failed.");
            return null;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Lowercase hex without separators.
    public static String toHex(byte[] bytes) {
        // For example, bytes 0x0a and 0xff give "0aff"; %02x prints a negative byte as its
        // unsigned value.
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int i = 0;
        for (byte b : bytes) {
            i++;
            if (i > 1) {
                sb.append("");
            }
            sb.append(String.format("%02x", b));
        }
        sb.append("");
        return sb.toString();
    }

    public static HttpsURLConnection openUpdateConnection(String path) {
        try {
            // Only the manifest path or a release APK path whose number has no leading zero is
            // allowed: android-105.apk passes, while android-0105.apk, android-0.apk and
            // android-.apk fail.
            if (!VpnHelpers.objectsEqual(path, "/acme/vpn-hub/android.json") && !Pattern.compile("/acme/vpn-hub/releases/android-[1-9][0-9]*\\.apk").matcher(path).matches()) {
                Checks.failRequirement("Failed requirement.");
                return null;
            }
            URLConnection connection = new URL("https://updates.example" + path).openConnection();
            connection.getClass();
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
            // Connecting times out after 15 s and each read after 30 s.
            httpsURLConnection.setConnectTimeout(15000);
            httpsURLConnection.setReadTimeout(30000);
            // Redirects are not followed; a redirect response is returned to the caller as it is.
            httpsURLConnection.setInstanceFollowRedirects(false);
            httpsURLConnection.setUseCaches(false);
            // identity asks the server not to compress, so the body should be the file's own
            // bytes.
            httpsURLConnection.setRequestProperty("Accept-Encoding", "identity");
            return httpsURLConnection;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Accepts only a newer build of this app, signed with the same certificates as the installed one.
    public static void verifyPackageArchive(File file, UpdateInfo updateInfo) {
        // A size mismatch rejects the file before the archive is parsed.
        if (file.length() != updateInfo.size) {
            Checks.failCheck("Check failed.");
            return;
        }
        Context context = INSTANCE.context;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String absolutePath = file.getAbsolutePath();
            int sdk = Build.VERSION.SDK_INT;
            PackageInfo packageArchiveInfo = packageManager.getPackageArchiveInfo(absolutePath, sdk >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            if (packageArchiveInfo != null) {
                if (VpnHelpers.objectsEqual(packageArchiveInfo.packageName, "co.melbenor.vpnhub")) {
                    // Both version tests must hold: with manifest code 42 and installed code 41,
                    // an archive with code 42 passes while 41 or 43 fails.
                    if ((sdk >= Build.VERSION_CODES.P ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) == updateInfo.versionCode) {
                        if ((sdk >= Build.VERSION_CODES.P ? packageArchiveInfo.getLongVersionCode() : packageArchiveInfo.versionCode) <= (sdk >= Build.VERSION_CODES.P ? getInstalledPackageInfo().getLongVersionCode() : getInstalledPackageInfo().versionCode)) {
                            Checks.failCheck("Check failed.");
                            return;
                        }
                        if (!VpnHelpers.objectsEqual(packageArchiveInfo.versionName, updateInfo.versionName)) {
                            Checks.failCheck("Check failed.");
                            return;
                        }
                        // An APK whose minSdkVersion is above the device's SDK level is rejected.
                        ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
                        applicationInfo.getClass();
                        if (applicationInfo.minSdkVersion > sdk) {
                            Checks.failCheck("Check failed.");
                            return;
                        } else {
                            // The archive's signer set must equal the installed app's set exactly.
                            if (!getSignatureHashes(packageArchiveInfo).equals(getSignatureHashes(getInstalledPackageInfo()))) {
                                Checks.failCheck("Check failed.");
                                return;
                            }
                            return;
                        }
                    }
                }
                Checks.failCheck("Check failed.");
                return;
            }
            // A null from getPackageArchiveInfo means the file could not be parsed as an APK.
            Checks.failCheck("Invalid APK");
            return;
        }
        // Reached only when init has not stored a context.
        VpnHelpers.throwUninitialized("context");
        throw null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
