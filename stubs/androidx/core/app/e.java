/*
 * Stand-in for AndroidX Core's NotificationCompat under its shrunk names (e, e.b the builder,
 * e.c the decorated custom view style); AndroidX is not served here. It hands on to
 * android.app.Notification.Builder.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.RemoteViews;

public class e {
    public static class b {
        private final Notification.Builder builder;

        public b(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public b a(CharSequence contentTitle) {
            builder.setContentTitle(contentTitle);
            return this;
        }

        public b c(CharSequence subText) {
            builder.setSubText(subText);
            return this;
        }

        public b a(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public b a(RemoteViews contentView) {
            builder.setCustomContentView(contentView);
            return this;
        }

        public b b(RemoteViews bigContentView) {
            builder.setCustomBigContentView(bigContentView);
            return this;
        }

        public b a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public b b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public b a(String category) {
            builder.setCategory(category);
            return this;
        }

        public b b(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public b a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public b a(c style) {
            builder.setStyle(new Notification.DecoratedCustomViewStyle());
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }

    public static class c {
    }
}
