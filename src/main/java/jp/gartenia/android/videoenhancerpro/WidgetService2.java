/*
 * Draws and toggles the home-screen widget for the "app_betsu" flag. Each start goes into the
 * foreground and builds the widget view with an on or off image. The view gets a click intent that
 * restarts this service with touchAction, and is then pushed to all WidgetProvider2 widgets. Only
 * a start carrying touchAction runs applyToggle, which flips the flag, starts or stops the related
 * services and swaps the image before the view is pushed. The service stops itself after each
 * start.
 */
package jp.gartenia.android.videoenhancerpro;

import common.BrightnessHelper;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

public class WidgetService2 extends Service {
    /**
     * Set as the action of the widget's click intent. onStartCommand compares against it to tell a
     * tap from a plain redraw.
     */
    public static String touchAction = "jp.gartenia.android.videoenhancerpro.intent.ACTION_WIDGET_TOUCH2";
    public SharedPreferences prefs = null;

    /**
     * Follows the same steps as the tile's startEnhancing and stopEnhancing, and also sets the new
     * image on views. Here a missing "app_betsu" counts as on, so on a fresh install the first tap
     * turns it off.
     */
    public final void applyToggle(final RemoteViews views) {
        try {
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            if (!prefs.getBoolean("app_betsu", true)) {
                // Without the usage-stats op only the toast is shown, and the flag and the off
                // image stay as they are.
                if (!hasUsageStatsPermission()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.te200000), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        stopService(new Intent(getApplicationContext(), MainEmptyService.class));
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        Toast.makeText(getApplicationContext(), getString(R.string.te200001), Toast.LENGTH_LONG).show();
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("app_betsu", true);
                        editor.apply();
                        views.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_on);
                        try {
                            Intent intent = new Intent(getApplicationContext(), ChangeBrightnessService.class);
                            startService(intent);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            // DetectService is started 100 ms later on the main looper, after
                            // ChangeBrightnessService has been asked to start.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent2 = new Intent(getApplicationContext(), DetectService.class);
                                    startService(intent2);
                                }
                            }, 100);
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                        try {
                            // Same rule as the tile: pattern 1 or a missing key, or pattern 2
                            // while "enhance_dousatyuu" is true.
                            if (prefs.getInt("notifi_pattern", 1) == 1 || (prefs.getInt("notifi_pattern", 1) == 2 && prefs.getBoolean("enhance_dousatyuu", false))) {
                                Intent intent2 = new Intent(getApplicationContext(), NotifiService.class);
                                startService(intent2);
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            } else {
                try {
                    Toast.makeText(getApplicationContext(), getString(R.string.te200002), Toast.LENGTH_LONG).show();
                    final SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("app_betsu", false);
                    editor.apply();
                    views.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_off);
                    try {
                        // RestoreBrightnessService is started only while "enhance_dousatyuu" is
                        // true; that service clears the flag itself.
                        if (prefs.getBoolean("enhance_dousatyuu", false)) {
                            Intent intent = new Intent(getApplicationContext(), RestoreBrightnessService.class);
                            startService(intent);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    try {
                        Intent intent2 = new Intent(getApplicationContext(), NotifiService.class);
                        stopService(intent2);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    Intent intent3 = new Intent(getApplicationContext(), DetectService.class);
                    stopService(intent3);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            try {
                stopSelf();

            } catch(Exception e){
                e.getStackTrace();
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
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
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Goes into the foreground first on every start, with the same id 111111 as
        // RestoreBrightnessService, before the null-intent check.
        startForeground(111111, BrightnessHelper.getNotificationBuilder(getApplicationContext()).build());
        try {
            // A null intent, as on a sticky restart, skips drawing and only stops the service.
            if (intent != null) {
                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                RemoteViews views = new RemoteViews(getPackageName(), R.layout.main2);
                // A missing "app_betsu" counts as on, matching applyToggle.
                if (prefs.getBoolean("app_betsu", true)) {
                    views.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_on);
                } else {
                    views.setImageViewResource(R.id.ImageViewId, R.mipmap.widget_app_off);
                }
                final Intent intent1 = new Intent(getApplicationContext(), WidgetService2.class);
                intent1.setAction(touchAction);
                // Request code 0 and this fixed intent give the same PendingIntent on each redraw.
                // FLAG_IMMUTABLE keeps its contents fixed.
                views.setOnClickPendingIntent(R.id.widgetview, PendingIntent.getService(this, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                if (touchAction.equals(intent.getAction())) {
                    applyToggle(views);
                }
                final ComponentName widget = new ComponentName(getPackageName(), WidgetProvider2.class.getName());
                // Pushes the view to all widgets of WidgetProvider2, after any toggle has changed
                // its image.
                AppWidgetManager.getInstance(this).updateAppWidget(widget, views);
            }
            stopSelf();
        } catch (Exception e) {
            e.getStackTrace();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Same op check as the tile: only MODE_ALLOWED counts as granted.
     */
    public boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
