// The system's side of an app update, played for MainActivity in its host: the user answers the
// "install unknown apps" screen that the app opened, and the package installer sends the result of the
// committed session through the IntentSender the app committed it with (Robolectric keeps that private
// and sends it with no result at commit).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public final class Installer {
    /** The user leaves the unknown-sources screen, having allowed installs from the app or not. */
    public static void allow(boolean allowed) {
        shadowOf(Host.activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(allowed);
        Host.controller.pause();
        Host.controller.resume().postResume();
        Host.idle(0);
    }

    /** The installer reports the last session: success, failure, or confirm (the user must confirm it). */
    public static void result(String outcome) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The highest session id is taken as the last one committed.
        int id = installer.getMySessions().stream().mapToInt(PackageInstaller.SessionInfo::getSessionId).max().getAsInt();
        IntentSender receiver = ReflectionHelpers.getField(Shadow.extract(installer.openSession(id)), "statusReceiver");
        int status = outcome.equals("success") ? PackageInstaller.STATUS_SUCCESS
                : outcome.equals("confirm") ? PackageInstaller.STATUS_PENDING_USER_ACTION : PackageInstaller.STATUS_FAILURE;
        Intent fill = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status);
        // Only confirm carries an intent for the app to start, as the real installer does under
        // EXTRA_INTENT with STATUS_PENDING_USER_ACTION.
        if (outcome.equals("confirm")) fill.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        receiver.sendIntent(app, 0, fill, null, null);
        Host.idle(0);
    }
}
