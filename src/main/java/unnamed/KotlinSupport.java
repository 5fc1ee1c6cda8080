/*
 * Static forwarders to VpnHelpers, giving callers these three helpers under another class name;
 * the behaviour is VpnHelpers'.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public final class KotlinSupport {
    public static void throwUninitialized(String name) {
        VpnHelpers.throwUninitialized(name);
    }

    public static void copyStream(InputStream input, OutputStream output) {
        VpnHelpers.copyStream(input, output);
    }

    public static boolean areEqual(Object a, Object b) {
        return VpnHelpers.objectsEqual(a, b);
    }
}
