// Stand-in for the support library's NotificationCompat under the short name the code calls (u):
// u.c is the Builder and u.b the BigTextStyle, the same classes as NotificationCompat's.
package android.support.v4.app;

import android.content.Context;

public class u extends NotificationCompat {

    public static class c extends NotificationCompat.Builder {
        public c(Context context, String channelId) {
            super(context, channelId);
        }
    }

    public static class b extends NotificationCompat.BigTextStyle {
    }
}
