/*
 * Hosts the Flutter engine, routes each method channel to a BridgeDispatcher, and carries the
 * VPN-permission and file-pick round trips across activity results. A VPN start is parked in
 * pendingVpnCallback and pendingProfile. onActivityResult with request 701 sets permissionGranted,
 * onPostResume sets resumed, and resumeVpnStart proceeds only once both are true. It then passes
 * the profile to MelbenorVpnService through a static field. onResume also drives the update flow
 * kept in UpdateManager's static state and queues work on the running VPN service, while onDestroy
 * answers any pending callbacks.
 */
package co.melbenor.vpnhub;

import android.app.Activity;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import unnamed.ActionTask;
import unnamed.BaseActivity;
import unnamed.BridgeDispatcher;
import unnamed.BridgeCallback;
import unnamed.EncryptedStore;
import unnamed.PermissionFlags;
import unnamed.PluginEngine;
import unnamed.ServiceRunnable;
import unnamed.SynchronizedLazy;
import unnamed.UpdateManager;
import unnamed.VpnHelpers;
import unnamed.VpnProfile;
import unnamed.EncryptedStoreInitializer;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_STATE = 0;
    /**
     * Single thread, so picked-file tasks run one at a time in submission order; it is shut down
     * in onDestroy, after which execute would be rejected.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final PermissionFlags vpnPermissionState = new PermissionFlags();
    /**
     * The store is built on the first getStore call, not when the activity is constructed.
     */
    public final SynchronizedLazy lazyStore = new SynchronizedLazy(new EncryptedStoreInitializer(3, this));
    public final EncryptedStore getStore() {
        return (EncryptedStore) this.lazyStore.getValue();
    }
    /**
     * Non-null while a VPN start waits for permission; it is cleared before being answered so each
     * callback gets exactly one reply.
     */
    public BridgeCallback pendingVpnCallback;
    public VpnProfile pendingProfile;
    public BridgeCallback pendingPickCallback;
    @Override
    public void configureFlutterEngine(final PluginEngine engine) {
        // One channel per BridgeDispatcher kind; "vpn" is the default kind.
        final String[] channels = {"profiles", "apps", "preferences", "actions", "session", "updates", "vpn"};
        // The array index is the dispatcher kind, e.g. "actions" is kind 3 and "vpn" is kind 6, so
        // reordering the array changes which handler serves a channel.
        for (int kind = 0; kind < channels.length; kind++) {
            engine.setMethodCallHandler("co.melbenor.vpnhub/" + channels[kind], new BridgeDispatcher(this, kind));
        }
    }
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 702) {
            final BridgeCallback callback = this.pendingPickCallback;
            if (callback == null) return;
            // Cleared before replying so a later result or onDestroy cannot answer the same call
            // twice.
            this.pendingPickCallback = null;
            final Uri selectedUri = data != null ? data.getData() : null;
            // A cancelled pick or one with no URI replies success(null), not an error; only an
            // actual selection is handed to a background task together with the callback.
            if (resultCode == Activity.RESULT_OK && selectedUri != null) {
                this.executor.execute(new ActionTask(this, selectedUri, callback, 2));
            } else {
                callback.success(null);
            }
            return;
        }
        // Results other than 702 and 701 are ignored.
        if (requestCode != 701) {
            return;
        }
        final BridgeCallback callback = this.pendingVpnCallback;
        if (callback == null) {
            return;
        }
        // On a grant, the callback and profile stay pending; if the activity is not resumed yet,
        // resumeVpnStart returns early and onPostResume finishes the start.
        if (resultCode == Activity.RESULT_OK) {
            this.vpnPermissionState.permissionGranted = true;
            this.resumeVpnStart();
            return;
        }
        // A denial drops the whole pending start and reports "permission_denied".
        this.pendingVpnCallback = null;
        this.pendingProfile = null;
        this.vpnPermissionState.permissionGranted = false;
        callback.error("permission_denied", "Разрешение VPN не предоставлено", null);
    }
    @Override
    public void onDestroy() {
        if (this.pendingVpnCallback != null) {
            this.pendingVpnCallback.error("activity_closed", "Окно разрешения закрыто", null);
        }
        // State is reset even when no callback was pending, so a new activity starts with no stale
        // grant.
        this.pendingVpnCallback = null;
        this.pendingProfile = null;
        this.vpnPermissionState.permissionGranted = false;
        if (this.pendingPickCallback != null) {
            this.pendingPickCallback.success(null);
        }
        this.pendingPickCallback = null;
        // shutdown lets queued pick tasks finish but refuses new ones.
        this.executor.shutdown();
        super.onDestroy();
    }
    @Override
    public void onPause() {
        this.vpnPermissionState.resumed = false;
        final Reference activityRef = UpdateManager.activityRef;
        // The weak reference is cleared only if it still points at this activity, so a newer
        // activity's registration is not wiped.
        if ((activityRef != null ? activityRef.get() : null) == this) {
            UpdateManager.activityRef = null;
        }
        super.onPause();
    }
    @Override
    public void onPostResume() {
        super.onPostResume();
        this.vpnPermissionState.resumed = true;
        // Completes a start whose permission result arrived before the activity was resumed.
        this.resumeVpnStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        final UpdateManager updateManager = UpdateManager.INSTANCE;
        // Initialised before any of UpdateManager's static fields are read below.
        updateManager.init(this);
        UpdateManager.activityRef = new WeakReference<>(this);
        // The flag is reset first so the return from the install-permission screen is handled
        // once.
        if (UpdateManager.permissionRequested) {
            UpdateManager.permissionRequested = false;
            final Context context = UpdateManager.context;
            if (context == null) {
                // The context has not been initialised yet.
                VpnHelpers.throwUninitialized("context");
                throw null;
            }
            // Without install permission, or with the VPN running, the update stays "ready" with a
            // message; otherwise installation begins.
            if (!context
                    .getPackageManager()
                    .canRequestPackageInstalls()) {
                UpdateManager.status = "ready";
                UpdateManager.message =
                        "Для обновления нужно разрешить установку из VPN Hub.";
            } else if (MelbenorVpnService.running) {
                UpdateManager.status = "ready";
                UpdateManager.message =
                        "Для обновления отключите VPN.";
            } else {
                updateManager.install(this);
            }
        } else if (VpnHelpers.objectsEqual(
                UpdateManager.status,
                "confirmation")) {
            // A "confirmation" status relaunches the pending system install prompt.
            UpdateManager.launchPendingInstall(this);
        } else if (UpdateManager.downloadRequested
                && VpnHelpers.objectsEqual(
                UpdateManager.status,
                "ready")) {
            // A requested download that is ready installs only while the VPN service is not
            // running.
            if (!MelbenorVpnService.running) {
                updateManager.install(this);
            }
        }
        final MelbenorVpnService vpn = MelbenorVpnService.instance;
        if (vpn != null) {
            final ScheduledExecutorService worker = vpn.commandWorker;
            // The worker is checked first because execute on a shut-down executor would throw.
            if (!worker.isShutdown()) {
                worker.execute(new ServiceRunnable(vpn, 5));
            }
        }
    }
    public final void resumeVpnStart() {
        final BridgeCallback callback = this.pendingVpnCallback;
        // Both flags are required: e.g. a grant received while paused leaves resumed false, so
        // this returns and onPostResume calls it again.
        if (callback == null || !this.vpnPermissionState.resumed || !this.vpnPermissionState.permissionGranted) {
            return;
        }
        // Cleared before trying so success or any error below replies to the callback once.
        this.vpnPermissionState.permissionGranted = false;
        this.pendingVpnCallback = null;
        try {
            // A non-null prepare result means the system still needs user consent; this is
            // reported as "permission_unavailable" instead of asking again.
            if (VpnService.prepare(this) != null) {
                this.pendingProfile = null;
                callback.error("permission_unavailable", "Разрешение VPN недоступно", null);
                return;
            }
            this.startVpnService();
            callback.success(null);
        } catch (Exception exception) {
            this.pendingProfile = null;
            final String code;
            if (exception instanceof SecurityException) {
                code = "start_security";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && exception instanceof ForegroundServiceStartNotAllowedException) {
                code = "start_restricted";
            } else {
                code = "start_failed";
            }
            callback.error(code, "Не удалось запустить VPN-службу", null);
        }
    }
    public final void startVpnService() {
        // These preconditions throw IllegalStateException, which resumeVpnStart reports as
        // "start_failed".
        if (UpdateManager.isInstallInProgress()) {
            throw new IllegalStateException("Check failed.");
        }
        if (VpnService.prepare(this) != null) {
            throw new IllegalStateException("Check failed.");
        }
        final VpnProfile profile = this.pendingProfile;
        if (profile == null) {
            throw new IllegalStateException("No profile");
        }
        // The profile moves from the activity to the service's static field; if
        // startForegroundService throws, it is cleared so the service never picks up a profile for
        // a start that failed.
        this.pendingProfile = null;
        MelbenorVpnService.pendingProfile = profile;
        try {
            this.startForegroundService(
                    new Intent(this, MelbenorVpnService.class)
                            .setAction("co.melbenor.vpnhub.START"));
        } catch (RuntimeException exception) {
            MelbenorVpnService.pendingProfile = null;
            throw exception;
        }
    }
}
