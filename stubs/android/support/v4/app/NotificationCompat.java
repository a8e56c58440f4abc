// Stand-in for the support library's NotificationCompat (Builder, BigTextStyle) under the names the
// code calls, both the real ones and the short ones (see u); hands on to android.app.Notification.Builder,
// with the channel id on API 26 and later.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    /** Base of the styles given to Builder.a(Style) (setStyle). */
    public abstract static class Style {
        abstract Notification.Style platform();
    }

    /** BigTextStyle; a(CharSequence) = bigText. */
    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle a(CharSequence text) {
            style.bigText(text);
            return this;
        }

        @Override
        Notification.Style platform() {
            return style;
        }
    }

    /**
     * NotificationCompat.Builder. Short names: a(int) setSmallIcon, a(CharSequence) setContentTitle,
     * b(CharSequence) setContentText, b(int) setColor, a(PendingIntent) setContentIntent,
     * a(Style) setStyle, e() build. Field L is the notification whose LED fields and flags each
     * build takes over (the callers write ledARGB, ledOnMS, ledOffMS and flags on it).
     */
    public static class Builder {
        private final Context context;
        private final Notification.Builder builder;
        private boolean hasSmallIcon;
        public Notification L = new Notification();

        @SuppressWarnings("deprecation")
        public Builder(Context context, String channelId) {
            this.context = context;
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new Notification.Builder(context, channelId);
            } else {
                builder = new Notification.Builder(context);
            }
        }

        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            hasSmallIcon = true;
            return this;
        }

        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder b(int color) {
            builder.setColor(color);
            return this;
        }

        public Builder a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder a(Style style) {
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

        public Builder setContentTitle(CharSequence title) {
            return a(title);
        }

        public Builder setContentText(CharSequence text) {
            return b(text);
        }

        /**
         * Builds the notification. Without a small icon the platform refuses to post it, so the
         * app's icon (or a platform one) stands in when the caller set none.
         */
        public Notification e() {
            if (!hasSmallIcon) {
                int icon = context.getApplicationInfo().icon;
                builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_sync);
            }
            Notification notification = builder.build();
            notification.ledARGB = L.ledARGB;
            notification.ledOnMS = L.ledOnMS;
            notification.ledOffMS = L.ledOffMS;
            notification.flags |= L.flags;
            return notification;
        }

        public Notification build() {
            return e();
        }
    }
}
