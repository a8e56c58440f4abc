/*
 * Turns an incoming data push whose "push" field equals OK, in any letter case, into a start of
 * the alarm update service; all other messages are ignored. On Android O and later a foreground
 * helper service is started first, then the update service as a foreground service.
 */
package tv.calleza;

import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receive PUSH notification
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            // Calling equalsIgnoreCase on the literal keeps a missing "push" key, which yields
            // null, from throwing.
            if("OK".equalsIgnoreCase(remoteMessage.getData().get("push")))
            {
                Intent mIntent = new Intent(this, AutoAlarmUpdateNewService.class);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, FakeForceGroundService.class));
                    startForegroundService(mIntent);
                }
                else {
                    startService(mIntent);
                }
            }
        }
    }
}
