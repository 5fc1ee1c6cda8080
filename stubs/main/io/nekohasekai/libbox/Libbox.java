// Stand-in for the VPN core library io.nekohasekai.libbox (a native library not served by Maven
// Central): only the version that the app reports.
package io.nekohasekai.libbox;

public final class Libbox {
    public static String version() {
        // Fixed text; the real library reports its own build's version.
        return "stand-in-1.0";
    }
}
