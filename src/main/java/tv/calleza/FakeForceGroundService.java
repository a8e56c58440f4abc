package tv.calleza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import tv.belteren.R;

/**
 * Started with startForegroundService just before another service of this app on API 26 and
 * later. It goes foreground at once with the silent update notice, so the app holds a foreground
 * service while the real one starts, and then stops again.
 */
public class FakeForceGroundService extends Service {

    /**
     * Its own notification id, so removing this notice leaves the id 1 notice of the real services
     * and the alarm notices in place (NotifierService counts theirs from 2 and restarts at 2 before
     * reaching this one).
     */
    private static final int NOTIFICATION_ID = Integer.MAX_VALUE;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every startForegroundService must be answered by startForeground, so this runs for
            // each start, not only in onCreate.
            String channelId = "channel_01_tvvn_ud_service";
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title", NotificationManager.IMPORTANCE_MIN);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.update_alarm_message))
                    .build();
            startForeground(NOTIFICATION_ID, notification);
            stopForeground(true);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
