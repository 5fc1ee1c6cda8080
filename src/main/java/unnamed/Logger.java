/*
 * Writes error messages to the Android log under one fixed tag.
 */
package unnamed;

import android.util.Log;

public final class Logger {
    public static final String TAG = "VpnHub";

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
