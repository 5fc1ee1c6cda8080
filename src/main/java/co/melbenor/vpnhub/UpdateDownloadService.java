/*
 * Foreground service that keeps an update download running while the app is in the background.
 * onStartCommand promotes it to the foreground with an indeterminate notification and queues the
 * download task once per instance; buildNotification renders a given progress value. onDestroy,
 * when the state is still "downloading", and onTimeout cancel through UpdateManager's static flags
 * and disconnect the active connection.
 */
package co.melbenor.vpnhub;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ProgressFormatter;
import unnamed.UpdateManager;
import unnamed.UpdateTask;
import unnamed.VpnHelpers;

public final class UpdateDownloadService extends Service {
    public static final int DEFAULT_STATE = 0;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * -1 means progress is not yet known.
     */
    public int progress = -1;
    /**
     * Keeps repeated start commands from queuing a second download.
     */
    public boolean downloadStarted;
    public final Notification buildNotification(final int progress) {
        final PendingIntent content = PendingIntent.getActivity(
                this,
                50,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A negative progress gives an indeterminate bar with a "preparing" text; e.g. 42 gives a
        // determinate bar at 42 of 100 and formatted text. The channel id must match the one
        // created in onCreate.
        return new Notification.Builder(this, "updates")
                .setSmallIcon(2131099654)
                .setContentTitle("Обновление VPN Hub")
                .setContentText(progress < 0 ? "Подготовка загрузки…"
                        : ProgressFormatter.format(progress, "Скачано ", "%"))
                .setProgress(100, progress < 0 ? 0 : progress, progress < 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(content)
                .build();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        final NotificationChannel channel = new NotificationChannel(
                "updates",
                "Обновления VPN Hub",
                NotificationManager.IMPORTANCE_LOW);
        this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    @Override
    public void onDestroy() {
        final Object rawState = UpdateManager.INSTANCE.getStatus().get("state");
        // Cancels only while still downloading; a finished or failed download is left as is.
        if (VpnHelpers.objectsEqual(rawState, "downloading")) {
            UpdateManager.downloadCancelled = true;
            UpdateManager.downloadRequested = false;
            final HttpURLConnection connection = UpdateManager.activeConnection;
            if (connection != null) {
                // Disconnecting unblocks the download thread's pending read.
                connection.disconnect();
            }
        }
        this.executor.shutdown();
        this.stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Called on every start command, because a service started with startForegroundService
        // must call startForeground promptly.
        this.startForeground(50, this.buildNotification(-1));
        if (!this.downloadStarted) {
            this.downloadStarted = true;
            this.executor.execute(new UpdateTask(6, this));
        }
        // START_NOT_STICKY: the system will not recreate the service after killing it.
        return START_NOT_STICKY;
    }
    @Override
    public void onTimeout(final int startId, final int fgsType) {
        // Called when the system's foreground time limit is reached; cancels unconditionally, and
        // stopSelf then leads to onDestroy.
        UpdateManager.downloadCancelled = true;
        UpdateManager.downloadRequested = false;
        final HttpURLConnection connection = UpdateManager.activeConnection;
        if (connection != null) {
            connection.disconnect();
        }
        this.stopSelf();
    }
}
