/*
 * Static helpers around android.os.Trace for synchronous and async sections and for the
 * tracing-enabled check.
 */
package unnamed;

import android.os.Trace;

public abstract class TraceSections implements AutoCloseable {
    public static void beginAsyncTrace(String sectionName, int cookie) {
        Trace.beginAsyncSection(sectionName, cookie);
    }

    public static void endAsyncTrace(String sectionName, int cookie) {
        Trace.endAsyncSection(sectionName, cookie);
    }

    public static boolean isTracingEnabled() {
        return Trace.isEnabled();
    }

    public static String truncateTraceName(String name) {
        // Names of 124 characters or more are cut to 124 and get "..." added, so a 200-character
        // name becomes 127 characters before truncate127 runs.
        if (name.length() < 124) {
            return name;
        }

        return name.substring(0, 124).concat("...");
    }

    public static void beginTrace(String name) {
        Trace.beginSection(VpnUtils.truncate127(truncateTraceName(name)));
    }
}
