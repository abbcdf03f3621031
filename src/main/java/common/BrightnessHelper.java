/*
 * Gathers helpers that the app's background services share. buildNotification gives every helper
 * service the same low-importance notification and registers its channel again on each build.
 * getMaxBrightness supplies the top value that brightness levels are scaled against. The by-name
 * methods build explicit intents from the package name plus a class suffix, so callers need not
 * reference the service classes.
 */
package common;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.HapticFeedbackConstants;
import android.view.View;

import jp.gartenia.android.videoenhancerpro.MainEmptyActivity;
import jp.gartenia.android.videoenhancerpro.R;

/**
 * Shared helpers: the helper services' foreground notification, the screen's maximum brightness,
 * and starting, stopping and finding this app's services by name.
 */
public class BrightnessHelper {

    /** The channel of the foreground notification (id 111111) that the helper services share. */
    public static final String CHANNEL_ID = "my_channel_id_0111111999";

    /** How often a service that waits for MainEmptyActivity is re-sent, 100 ms apart, before it gives up. */
    public static final int MAX_RETRIES = 30;

    public final Context context;

    public BrightnessHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns a new helper on every call; nothing is cached, so no state is shared between
     * callers.
     */
    public static BrightnessHelper getInstance(Context context) {
        return new BrightnessHelper(context);
    }

    /** Its tap opens MainEmptyActivity with "restart", which turns per-app mode back on. */
    public Notification buildNotification() {
        Intent intent = new Intent(context, MainEmptyActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("restart", true);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every build reuse one pending intent and
        // replace its extras. FLAG_IMMUTABLE stops the system from filling in the intent.
        return getNotificationBuilder(context).setContentIntent(PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build();
    }

    public static Notification.Builder getNotificationBuilder(Context context) {
        // Registering the channel on every build makes sure it exists before a notification on
        // CHANNEL_ID is posted. Re-creating a channel that already exists keeps the settings the
        // user changed on it.
        createChannel(context);
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ve_statusbar_app)
                .setContentText(context.getString(R.string.app_name));
    }

    private static void createChannel(Context context) {
        // IMPORTANCE_MIN keeps the ongoing notification silent and out of the status bar.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
        channel.setShowBadge(false);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * The highest value Settings.System.SCREEN_BRIGHTNESS takes on this device.
     */
    public static int getMaxBrightness(Context context) {
        Resources system = Resources.getSystem();
        // Looks the framework's integer resource up by name at run time. getIdentifier returns 0
        // when the device has no resource by that name.
        int id = system.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
        return id != 0 ? system.getInteger(id) : 255;
    }

    /**
     * Whether this app's service with the given class name, such as "DetectService", is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Compares full class names built as package name, dot, simple name. A service is
            // found only if its Java package equals the app's package name.
            if ((context.getPackageName() + "." + serviceName).equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts this app's service whose class name is the package name plus suffix, such as
     * ".DetectService".
     */
    public static void startServiceByName(Context context, String suffix) {
        context.startService(serviceIntent(context, suffix));
    }

    public static void stopServiceByName(Context context, String suffix) {
        context.stopService(serviceIntent(context, suffix));
    }

    private static Intent serviceIntent(Context context, String suffix) {
        // The suffix must carry its own leading dot, as in ".DetectService"; isServiceRunning, by
        // contrast, adds the dot itself.
        return new Intent().setClassName(context, context.getPackageName() + suffix);
    }

    public static void performClickFeedback(View view) {
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
