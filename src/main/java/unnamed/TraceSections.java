package unnamed;

import android.os.Trace;

public abstract class TraceSections {
    /**
     * The end call must pass the same name and cookie to close this section.
     */
    public static void beginAsyncTrace(String sectionName, int cookie) {
        Trace.beginAsyncSection(sectionName, cookie);
    }

    public static void endAsyncTrace(String sectionName, int cookie) {
        Trace.endAsyncSection(sectionName, cookie);
    }

    public static boolean isTracingEnabled() {
        return Trace.isEnabled();
    }
}
