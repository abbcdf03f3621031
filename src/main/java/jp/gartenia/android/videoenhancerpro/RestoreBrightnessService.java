/*
 * Foreground service that writes back the screen brightness mode and level saved in the "app"
 * preferences, both to system settings and to the window of MainEmptyActivity. When no activity
 * instance exists, it launches that activity and restarts itself with a growing "retries" extra.
 * It keeps doing so until the instance appears or BrightnessHelper.MAX_RETRIES is reached.
 * restoreBrightness then clears "enhance_dousatyuu" and stops the service.
 */
package jp.gartenia.android.videoenhancerpro;

import common.BrightnessHelper;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class RestoreBrightnessService extends Service {
    public Window window;
    public int previousBrightness;
    public SharedPreferences prefs = null;
    public Context context;
    public ContentResolver resolver;

    /**
     * True when MainEmptyActivity.getInstance() returns non-null. An exception from that call is
     * read as false.
     */
    public final boolean isActivityAvailable() {
        boolean available = false;
        try {
            available = (MainEmptyActivity.getInstance() != null);
        } catch (Exception e) {
            // ignore
        }
        return available;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes into the foreground first on every start, with notification id 111111, before any
        // other work.
        startForeground(111111, BrightnessHelper.getNotificationBuilder(getApplicationContext()).build());
        context = getApplicationContext();
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        if(!isActivityAvailable()){
            // The brightness needs an activity window; launch it and retry shortly.
            try {
                Intent intent1 = new Intent(getApplicationContext(), MainEmptyActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent1);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Restarts this service every 100 ms until the activity instance exists, and gives up
            // after MAX_RETRIES restarts.
            final int retries = intent.getIntExtra("retries", 0);
            // A start without the extra counts as 0 and each restart carries retries + 1. With
            // MAX_RETRIES of N, that gives N restarts spaced 100 ms apart before the service stops
            // itself.
            if (retries >= BrightnessHelper.MAX_RETRIES) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), RestoreBrightnessService.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("retries", retries + 1);
                    startService(intent);
                }
            }, 100);
        }else {
            restoreBrightness();
        }
        // START_NOT_STICKY keeps the system from recreating the service on its own, so only the
        // posted retries restart it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void restoreBrightness() {
        try {
            resolver = getContentResolver();
            window = MainEmptyActivity.getInstance().getWindow();
            // A stored mode of 0, also the default, selects manual, and 1 selects automatic. Any
            // other value leaves the system mode as it is.
            if (prefs.getInt("previous_brightness_mode", 0) == 0) {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            } else if (prefs.getInt("previous_brightness_mode", 0) == 1) {
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
            // Falls back to 220 when no level was saved.
            previousBrightness = prefs.getInt("previous_brightness", 220);
            Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, previousBrightness);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The window takes a value from 0 to 1, so the saved level is divided by the device
            // maximum. For example, 220 over a maximum of 255 gives about 0.86.
            layoutParams.screenBrightness = (float) previousBrightness / BrightnessHelper.getMaxBrightness(context);
            window.setAttributes(layoutParams);
            // The tile and widget start this service only while this flag is true, so clearing it
            // ends those restore requests.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("enhance_dousatyuu", false);
            editor.apply();
            if (prefs.getBoolean("toast_message", false)) {
                Toast.makeText(getApplicationContext(), getString(R.string.te128), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Runs even after a failure in the block above, so a failed restore still stops the
        // service.
        stopSelf();
    }

}
