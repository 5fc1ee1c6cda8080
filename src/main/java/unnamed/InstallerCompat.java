/*
 * Applies an install-session setting from an API-31 method, so it must only run on Android 12 (API
 * 31) and later.
 */
package unnamed;

import android.content.pm.PackageInstaller;

public final class InstallerCompat {
    // API 31+: an update of the installing app itself may skip the user confirmation; when the
    // system still asks, the result arrives as STATUS_PENDING_USER_ACTION.
    public static void applyApi31Params(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
