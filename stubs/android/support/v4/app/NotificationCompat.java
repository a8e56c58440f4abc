// Stand-in for the support library's NotificationCompat (Builder, BigTextStyle) under the names the
// code calls; hands on to android.app.Notification.Builder, with the channel id on API 26 and later.
// The Builder's no-argument a() and b() keep their short names: no caller shows what they are.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    /** Base of the styles given to Builder.setStyle. */
    public abstract static class Style {
        abstract Notification.Style platform();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }

        @Override
        Notification.Style platform() {
            return style;
        }
    }

    /**
     * NotificationCompat.Builder. Field mNotification is the notification whose LED fields and flags
     * each build takes over (the callers write ledARGB, ledOnMS, ledOffMS and flags on it).
     */
    public static class Builder {
        private final Context context;
        private final Notification.Builder builder;
        private boolean hasSmallIcon;
        public Notification mNotification = new Notification();

        @SuppressWarnings("deprecation")
        public Builder(Context context, String channelId) {
            this.context = context;
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            hasSmallIcon = true;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setStyle(Style style) {
            builder.setStyle(style.platform());
            return this;
        }

        /** Called with its result unused; its meaning is not known from the callers, so it changes nothing. */
        public Builder a() {
            return this;
        }

        /** Called with its result unused; its meaning is not known from the callers, so it changes nothing. */
        public Builder b() {
            return this;
        }

        /**
         * Builds the notification. Without a small icon the platform refuses to post it, so the
         * app's icon (or a platform one) stands in when the caller set none.
         */
        public Notification build() {
            if (!hasSmallIcon) {
                int icon = context.getApplicationInfo().icon;
                builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_sync);
            }
            Notification notification = builder.build();
            notification.ledARGB = mNotification.ledARGB;
            notification.ledOnMS = mNotification.ledOnMS;
            notification.ledOffMS = mNotification.ledOffMS;
            notification.flags |= mNotification.flags;
            return notification;
        }
    }
}
