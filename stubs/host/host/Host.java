// The host's part (Robolectric plays the device, this class plays the system and the Flutter UI):
// installs the device stand-ins, builds MainActivity, sends channel calls through the engine stand-in
// and answers what the app asks of the system. Used by the console example and the tests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Looper;

import co.melbenor.vpnhub.MainActivity;
import co.melbenor.vpnhub.MelbenorVpnService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.BridgeCall;
import unnamed.BridgeCallback;
import unnamed.RelayProbe;
import unnamed.SharedState;
import unnamed.UpdateManager;

public final class Host {
    public static ActivityController<MainActivity> controller;
    public static MainActivity activity;
    public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    /** The call that waits for the user's answer on a system screen. */
    public static volatile Answer waiting;

    /** Installs the device stand-ins and starts MainActivity (create, start, resume). */
    public static MainActivity launch() {
        newProcess();
        AndroidKeyStoreProvider.install();
        services.clear();
        phoneNetwork();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
    }

    /** The app's statics as a new process starts with them (Robolectric keeps them from test to test). */
    static void newProcess() {
        // Only the statics named here go back to their start values; a real process start would
        // reset every static of the app.
        MelbenorVpnService.instance = null;
        MelbenorVpnService.running = false;
        MelbenorVpnService.state = null;
        MelbenorVpnService.reason = null;
        MelbenorVpnService.nodeId = null;
        MelbenorVpnService.pendingProfile = null;
        MelbenorVpnService.lastStatus = new LinkedHashMap();
        UpdateManager.context = null;
        UpdateManager.status = "idle";
        UpdateManager.message = "";
        UpdateManager.pendingManifest = null;
        UpdateManager.pendingDownload = null;
        UpdateManager.downloadRequested = false;
        UpdateManager.downloadCancelled = false;
        UpdateManager.permissionRequested = false;
        UpdateManager.pendingInstallIntent = null;
        UpdateManager.activityRef = null;
        UpdateManager.downloadedBytes = 0;
        SharedState.cachedNetworkKey = null;
        RelayProbe.cachedNetworkKey = null;
    }

    /** The device's Wi-Fi (network 0) as a phone has it: internet, not a VPN, an address and a default route. */
    public static Network phoneNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network wifi = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        link.addLinkAddress(new LinkAddress("10.0.0.2/24"));
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), null, "wlan0"));
        shadowOf(cm).setLinkProperties(wifi, link);
        return wifi;
    }

    /** One answer of the app, as the console prints it. */
    public static final class Answer implements BridgeCallback {
        public volatile String text;

        @Override public void success(Object result) { text = "success " + show(result); }
        @Override public void error(String code, String message, Object details) { text = "error " + code + " " + message; }
        @Override public void notSupported() { text = "notImplemented"; }
    }

    static String show(Object value) {
        return value instanceof String ? (String) value : String.valueOf(JSONObject.wrap(value));
    }

    /** Sends a call to co.melbenor.vpnhub/channel and waits (at most 15 s) for its answer; null if none came. */
    public static String call(String channel, String method, String payload) {
        Answer answer = new Answer();
        activity.flutterEngine.invokeMethod("co.melbenor.vpnhub/" + channel, new BridgeCall(method, payload), answer);
        // After 15 s without an answer the call is left waiting and null comes back, whereas a
        // Flutter channel call has no time limit and waits for its answer.
        long end = System.currentTimeMillis() + 15000;
        // A call that opened a system screen (consent, picker) is answered once the user answers it.
        while (answer.text == null && System.currentTimeMillis() < end
                && activity.pendingVpnCallback != answer && activity.pendingPickCallback != answer) idle(20);
        if (answer.text == null) waiting = answer;
        return answer.text;
    }

    /** Runs what is posted to the main thread, then lets real time pass. */
    public static void idle(long ms) {
        // Main-thread posts run only when this is called, not on their own as they do on a device.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of device and real time pass. */
    public static void await(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        idle(ms);
    }

    /** The user answers the system screen that the app opened for a result (consent 701, picker 702);
     *  then waits (at most 15 s) for the answer of the call that opened it. */
    public static void answerActivity(int resultCode, Intent data) {
        ShadowActivity.IntentForResult started;
        do started = shadowOf(activity).getNextStartedActivityForResult(); while (started.requestCode < 0);
        controller.pause();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        controller.resume().postResume();
        long end = System.currentTimeMillis() + 15000;
        do idle(20); while (waiting != null && waiting.text == null && System.currentTimeMillis() < end);
    }

    public static void consent(boolean granted) {
        if (granted) ShadowVpnService.setPrepareResult(null); // the app holds the VPN consent from now on
        answerActivity(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The document picker returns a file of this machine as a content document. */
    public static void pick(String path) throws Exception {
        Uri uri = Uri.parse("content://host.documents/" + Paths.get(path).getFileName());
        // Every open of this URI gets the same stream object, so a second read finds only what the
        // first left, whereas a document provider opens a fresh stream each time.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(Paths.get(path))));
        answerActivity(Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Runs the services that the app asked the system to start, one command each. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Intent intent;
        // Started services run only when this is called, each start request as one startCommand,
        // whereas on a device the system starts them on its own soon after startService.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = services.get(type);
            // A service that stopped itself is destroyed before the next start creates it again.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) { services.remove(type).destroy(); service = null; }
            if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) services.remove(type).destroy();
        }
        idle(0);
    }

    /** The system destroys the services that still run (at the end of a test). */
    public static void stopServices() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
    }

    /** Waits (at most 15 s each) for the app's update work: its task queue, then the download service's
     *  task; the system destroys that service once it stopped itself. Runs no other main-thread post. */
    public static void awaitUpdates() throws Exception {
        UpdateManager.executor.submit(() -> { }).get(15, java.util.concurrent.TimeUnit.SECONDS);
        ServiceController<? extends Service> download = services.get(co.melbenor.vpnhub.UpdateDownloadService.class);
        if (download == null) return;
        ((co.melbenor.vpnhub.UpdateDownloadService) download.get()).executor.submit(() -> { }).get(15, java.util.concurrent.TimeUnit.SECONDS);
        if (shadowOf(download.get()).isStoppedBySelf()) services.remove(co.melbenor.vpnhub.UpdateDownloadService.class).get().onDestroy();
    }

    /** The system starts the VPN service itself (always-on, or a restart): no profile comes with it. */
    public static void startVpnBySystem() throws Exception {
        RuntimeEnvironment.getApplication().startService(new Intent(android.net.VpnService.SERVICE_INTERFACE)
                .setClass(RuntimeEnvironment.getApplication(), MelbenorVpnService.class));
        runServices();
    }

    /** Installs an app on the device: package, uid (packages that share a uid share it) and label. */
    public static void installApp(String packageName, int uid, String label) {
        android.content.pm.PackageInfo pkg = new android.content.pm.PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new android.content.pm.ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        pkg.applicationInfo.uid = uid;
        pkg.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pkg);
    }
}
