// Stand-in for the notification compat library (androidx.core.app.NotificationCompat, shrunk
// names), which is not served here: hands on to the platform Notification.Builder.
package c0;

import android.app.Notification;
import android.content.Context;
import android.widget.RemoteViews;

public class j_2 {

    /** The notification builder. */
    public static class c_2 {

        final Notification.Builder platform;

        public c_2(Context context, String channelId) {
            platform = new Notification.Builder(context, channelId);
        }

        /** Priority, -2 to 2. */
        @SuppressWarnings("deprecation")
        public c_2 l(int priority) {
            platform.setPriority(priority);
            return this;
        }

        /** Time out after, in ms; 0 never. */
        public c_2 o(long durationMs) {
            platform.setTimeoutAfter(durationMs);
            return this;
        }

        /** Content text. */
        public c_2 h(CharSequence text) {
            platform.setContentText(text);
            return this;
        }

        /** Ongoing. */
        public c_2 k(boolean ongoing) {
            platform.setOngoing(ongoing);
            return this;
        }

        /** Auto-cancel. */
        public c_2 d(boolean autoCancel) {
            platform.setAutoCancel(autoCancel);
            return this;
        }

        /** Group key. */
        public c_2 j(String groupKey) {
            platform.setGroup(groupKey);
            return this;
        }

        /** Style. */
        public c_2 n(d_2 style) {
            platform.setStyle(new Notification.DecoratedCustomViewStyle());
            return this;
        }

        /** Small icon. */
        public c_2 m(int icon) {
            platform.setSmallIcon(icon);
            return this;
        }

        /** Custom content view. */
        public c_2 e(RemoteViews contentView) {
            platform.setCustomContentView(contentView);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return platform.build();
        }
    }

    /** The decorated custom view style. */
    public static class d_2 {
    }
}
