// Stand-in for the registrant that Flutter's tooling generates per app: this app uses no plugins.
package io.flutter.plugins;

import unnamed.PluginEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginEngine engine) {
    }
}
