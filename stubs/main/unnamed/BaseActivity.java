// Stand-in for the Flutter host activity (FlutterActivity): it creates the engine, registers the
// generated plugins and calls the configure hook in which the app registers its channels.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
    public PluginEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new engine every onCreate; FlutterActivity can also attach a cached engine.
        flutterEngine = new PluginEngine(this);
        VpnHelpers.registerPlugins(flutterEngine);
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(PluginEngine engine) {
    }
}
