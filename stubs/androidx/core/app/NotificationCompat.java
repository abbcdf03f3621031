// Stand-in for androidx.core.app.NotificationCompat, which is not served here: hands on to the
// platform Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

public class NotificationCompat {

    public static final int PRIORITY_MIN = -2;
    public static final int PRIORITY_LOW = -1;
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_MAX = 2;

    public static class Builder {

        final Notification.Builder platform;

        /**
         * The platform constructor with a channel id exists only from API 26, while
         * NotificationCompat's builder also runs on older levels.
         */
        public Builder(Context context, String channelId) {
            platform = new Notification.Builder(context, channelId);
        }

        /** Priority, PRIORITY_MIN to PRIORITY_MAX. */
        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            platform.setPriority(priority);
            return this;
        }

        /** Time out after, in ms; 0 never. */
        public Builder setTimeoutAfter(long durationMs) {
            platform.setTimeoutAfter(durationMs);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            platform.setContentText(text);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            platform.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            platform.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setGroup(String groupKey) {
            platform.setGroup(groupKey);
            return this;
        }

        public Builder setStyle(DecoratedCustomViewStyle style) {
            platform.setStyle(new Notification.DecoratedCustomViewStyle());
            return this;
        }

        public Builder setSmallIcon(int icon) {
            platform.setSmallIcon(icon);
            return this;
        }

        public Builder setCustomContentView(RemoteViews contentView) {
            platform.setCustomContentView(contentView);
            return this;
        }

        public Notification build() {
            return platform.build();
        }
    }

    public static class DecoratedCustomViewStyle {
    }
}
