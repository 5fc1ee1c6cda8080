// The host's part (Robolectric plays the device, this class plays the system and the Flutter UI):
// installs the device stand-ins, builds MainActivity, sends channel calls through the engine stand-in
// and answers what the app asks of the system. Used by the console example and the tests.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import co.melbenor.vpnhub.MainActivity;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.BridgeCall;
import unnamed.BridgeCallback;

public final class Host {
    public static ActivityController<MainActivity> controller;
    public static MainActivity activity;
    public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    /** Installs the device stand-ins and starts MainActivity (create, start, resume). */
    public static MainActivity launch() {
        AndroidKeyStoreProvider.install();
        services.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return activity = controller.get();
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
        long end = System.currentTimeMillis() + 15000;
        while (answer.text == null && System.currentTimeMillis() < end) idle(20);
        return answer.text;
    }

    /** Runs what is posted to the main thread, then lets real time pass. */
    public static void idle(long ms) {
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

    /** The user answers the system screen that the app opened for a result (consent 701, picker 702). */
    public static void answerActivity(int resultCode, Intent data) {
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(activity).receiveResult(started, resultCode, data);
        controller.resume().postResume();
        idle(0);
    }

    public static void consent(boolean granted) {
        answerActivity(granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The document picker returns a file of this machine as a content document. */
    public static void pick(String path) throws Exception {
        Uri uri = Uri.parse("content://host.documents/" + Paths.get(path).getFileName());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(Paths.get(path))));
        answerActivity(Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Runs the services that the app asked the system to start, one command each. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> service = services.get(type);
            if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) services.remove(type).destroy();
        }
        idle(0);
    }
}
