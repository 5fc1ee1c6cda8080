// Stand-in for the Flutter engine (FlutterEngine): it holds the method-channel handlers that the app
// registers and delivers the UI's calls to them. No Dart runs here; the host plays the UI.
package unnamed;

import android.app.Activity;

import java.util.HashMap;

public class PluginEngine {
    public final Activity activity;
    public final HashMap<String, BridgeHandler> handlers = new HashMap<>();

    public PluginEngine(Activity activity) {
        this.activity = activity;
    }

    /**
     * A later handler for the same channel replaces the earlier one; a null handler makes the
     * channel answer notSupported.
     */
    public void setMethodCallHandler(String channel, BridgeHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call to a channel; a channel without a handler answers notSupported. */
    public void invokeMethod(String channel, BridgeCall call, BridgeCallback callback) {
        BridgeHandler handler = handlers.get(channel);
        if (handler == null) {
            callback.notSupported();
        } else {
            handler.handle(call, callback);
        }
    }
}
