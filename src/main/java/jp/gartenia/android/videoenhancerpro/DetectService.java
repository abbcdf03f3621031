/*
 * Runs as a foreground service that, every 700 ms, works out which app is in front from recent
 * usage events and, when that app changes, raises or restores the system screen brightness using a
 * per-package level stored in the shared "app" preferences. onStartCommand sets up the
 * preferences, screen receiver, launcher package and last handled package, then starts the timer.
 * The ScreenReceiver is given this service as its MonitorControl, whose startMonitoring and
 * stopMonitoring start and cancel that timer. Each tick calls getForegroundPackage, which shares
 * currentPackage, previousPackage, homePackage, packageBeforeHome and pendingHomeReturn with the
 * tick. applyBrightnessLevel saves the current mode and level before changing them, and
 * restoreBrightness writes those saved values back.
 */
package jp.gartenia.android.videoenhancerpro;

import common.BrightnessHelper;
import common.MonitorControl;
import common.ScreenReceiver;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class DetectService extends Service implements MonitorControl {


    /**
     * Application context, set in onStartCommand; the tick uses it to start services and the
     * brightness code uses it to get the maximum level.
     */
    public Context appContext;

    public ScreenReceiver screenReceiver;

    public SharedPreferences prefs = null;

    /**
     * Value last written to SCREEN_BRIGHTNESS by restoreBrightness or applyBrightnessLevel, in the
     * same units as BrightnessHelper.getMaxBrightness.
     */
    public int targetBrightness;

    /**
     * Non-null while polling is scheduled; startMonitoring and onStartCommand check it so a second
     * timer is not started.
     */
    public Timer timer;
    public Handler handler;
	/**
	 * previousPackage is the last package a tick acted on; both hold "test" until onStartCommand
	 * reads the stored value and ticks replace them.
	 */
	public String currentPackage = "test";
	public String previousPackage = "test";

    /**
     * homePackage is the launcher resolved in onStartCommand; packageBeforeHome is the app
     * recorded as left for the launcher; pendingHomeReturn is set by getForegroundPackage and
     * cleared by the next tick that sees a change.
     */
    public String homePackage = "test";
    public String packageBeforeHome = "test";
    public boolean pendingHomeReturn = false;

    /**
     * Returned from onBind; LocalBinder has no members, so a bound client gets only a handle to
     * the service.
     */
    public final IBinder mBinder = new LocalBinder();

    /**
     * Window of MainEmptyActivity, whose screenBrightness is also set so that the new level is
     * applied to that window.
     */
    public Window window;

    public ContentResolver resolver;
    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Starts polling only if no timer exists; any exception is caught here.
     */
    @Override
    public void startMonitoring() {
        try {
            if (timer == null) {
                startTimer();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Cancels the timer and drops it, because a cancelled java.util.Timer cannot schedule again
     * and startMonitoring needs null to make a new one.
     */
    @Override
    public void stopMonitoring() {
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Throws if the receiver was never registered, for example when onStartCommand never
            // ran; the catch absorbs that.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Cancelling here stops any further ticks from running after the service is destroyed.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Called before anything else because a service started with startForegroundService must
        // enter the foreground promptly; id 111111 is the same one MainEmptyService uses.
        startForeground(111111, BrightnessHelper.getInstance(getApplicationContext()).buildNotification());

        // The "app" preferences file is the one MainEmptyActivity and MainEmptyService also read
        // and write.
        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

        try {
            // Removes the receiver from an earlier start so repeated start commands keep a single
            // registration; on the first start screenReceiver is null and the exception is caught.
            unregisterReceiver(screenReceiver);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            screenReceiver = new ScreenReceiver(this);

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenReceiver, filter);

            filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);

        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // Resolves the default HOME activity so getForegroundPackage can tell when the
            // launcher comes to the front.
            PackageManager pm = getPackageManager();
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo info = pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (info != null) {
                homePackage = info.activityInfo.packageName; // 例：com.android.launcher
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        appContext = getApplicationContext();

        try {
            // Each handled change stores "previous_package_name", so after a restart an app still
            // in front is not treated as a new change.
            previousPackage = prefs.getString("previous_package_name", "test");

        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            if(timer == null) {
                startTimer();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again.
        return START_STICKY;
    }

    /**
     * Schedules with delay 0 and period 700, so the first tick runs at once and then about every
     * 700 ms. TimerTask runs on the Timer's own thread, so it posts to a Handler built on the
     * thread calling startTimer, and the brightness, window and Toast work runs on that thread's
     * looper.
     */
    public void startTimer() {
        try {
            handler = new Handler();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                    // The tick does nothing unless "app_betsu" is true;
                                    // MainEmptyActivity sets it true on restart and
                                    // MainEmptyService sets it false.
                                    if (prefs.getBoolean("app_betsu", false)) {
                                        try {
                                            currentPackage = getForegroundPackage();

                                            // Only a change from the last handled package triggers
                                            // work, so staying in one app costs one usage query
                                            // per tick.
                                            if (!currentPackage.equals(previousPackage)) {

                                                // With no MainEmptyActivity instance,
                                                // previousPackage is left unchanged, so the same
                                                // change is seen again on the next tick. On Q and
                                                // later it stops NotifiService and starts
                                                // MainEmptyService with "from_update", which makes
                                                // that service skip WidgetService2. Below Q it
                                                // launches MainEmptyActivity directly in a new,
                                                // cleared task.
                                                if (!isActivityAlive(DetectService.this)) {

                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                        try {
                                                            appContext.stopService(new Intent(appContext.getApplicationContext(), NotifiService.class));

                                                        } catch (Exception e) {
                                                            e.getStackTrace();
                                                        }

                                                        try {
                                                            Intent bootIntent = new Intent(appContext, MainEmptyService.class);
                                                            bootIntent.putExtra("from_update", true);
                                                            bootIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                            appContext.startForegroundService(bootIntent);
                                                        } catch (Exception e) {
                                                            e.getStackTrace();
                                                        }

                                                    } else {
                                                        try {
                                                            Intent intent = new Intent(getApplicationContext(), MainEmptyActivity.class);
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(intent);
                                                        } catch (Exception e) {
                                                            e.getStackTrace();
                                                        }
                                                    }
                                                } else {

                                                    try {
                                                        // ホーム復帰検出
                                                        if (pendingHomeReturn) {
                                                            pendingHomeReturn = false;
                                                            if (!previousPackage.equals(homePackage)) {
                                                                packageBeforeHome = previousPackage;
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.getStackTrace();
                                                    }

                                                    // The handled package becomes previousPackage and
                                                    // both names are stored for other components and for
                                                    // restarts.
                                                    previousPackage = currentPackage;

                                                    SharedPreferences.Editor editor = getPrefs(DetectService.this).edit();
                                                    editor.putString("current_package_name", currentPackage);
                                                    editor.putString("previous_package_name", previousPackage);
                                                    editor.apply();

                                                    // getInt(currentPackage, 0) is the per-app level,
                                                    // where 0 means none and 1 to 3 select a level in
                                                    // applyBrightnessLevel. The level is applied only
                                                    // when "changeBrightnessService_jikkoutyuu" is
                                                    // false.
                                                    if (getPrefs(DetectService.this).getInt(currentPackage, 0) != 0 && !getPrefs(DetectService.this).getBoolean("changeBrightnessService_jikkoutyuu",false)) {

                                                        // If the raise is already active, the brightness is
                                                        // restored first so that applyBrightnessLevel saves
                                                        // the user's own level as "previous_brightness"
                                                        // rather than the raised one. restoreBrightness
                                                        // clears "enhance_dousatyuu", so it is set true
                                                        // again before the new level is applied.
                                                        if(getPrefs(DetectService.this).getBoolean("enhance_dousatyuu", false)) {
                                                            if(canWriteSettings(DetectService.this)) {
                                                                restoreBrightness();
                                                                SharedPreferences.Editor editor3 = getPrefs(DetectService.this).edit();
                                                                editor3.putBoolean("enhance_dousatyuu", true);
                                                                editor3.apply();

                                                                applyBrightnessLevel(getPrefs(DetectService.this).getInt(currentPackage, 0));

                                                            }else{

                                                                // Settings.System.canWrite is false without the
                                                                // modify-system-settings grant, so only a Toast is
                                                                // shown.
                                                                showToast();

                                                            }
                                                        }else{

                                                            // Not raised yet: mark the raise as active, then
                                                            // apply the app's level.
                                                            if(canWriteSettings(DetectService.this)) {
                                                                SharedPreferences.Editor editor3 = getPrefs(DetectService.this).edit();
                                                                editor3.putBoolean("enhance_dousatyuu", true);
                                                                editor3.apply();

                                                                applyBrightnessLevel(getPrefs(DetectService.this).getInt(currentPackage, 0));

                                                            }else{

                                                                showToast();

                                                            }
                                                        }

                                                    }else if (getPrefs(DetectService.this).getInt(currentPackage, 0) == 0 || getPrefs(DetectService.this).getBoolean("changeBrightnessService_jikkoutyuu",false)) {

                                                        // With no level for this app, or with
                                                        // "changeBrightnessService_jikkoutyuu" set, an
                                                        // active raise is undone.
                                                        if(getPrefs(DetectService.this).getBoolean("enhance_dousatyuu", false)) {
                                                            if(canWriteSettings(DetectService.this)) {
                                                                restoreBrightness();
                                                            }else{

                                                                showToast();

                                                            }
                                                        }



                                                        // With the default of 1, "notifi_pattern" 1 starts
                                                        // NotifiService and 2 or 3 stop it; any other value
                                                        // leaves it as it is.
                                                        if(getPrefs(DetectService.this).getInt("notifi_pattern",1) == 1) {
                                                           startService(new Intent(getApplicationContext(), NotifiService.class));
                                                        }else if(getPrefs(DetectService.this).getInt("notifi_pattern",1) == 2 || getPrefs(DetectService.this).getInt("notifi_pattern",1) == 3) {
                                                            stopService(new Intent(getApplicationContext(), NotifiService.class));
                                                        }

                                                    }

                                            }

                                        }

                                        } catch (Exception e) {
                                            e.getStackTrace();
                                        }
                                    }

                            } catch (Exception e) {
                                e.getStackTrace();
                            }
                        }
                    });
                }
            }, 0, 700);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Reads UsageStatsManager events from the last 2 seconds and keeps the package of the latest
     * ACTIVITY_RESUMED and the latest ACTIVITY_PAUSED, since later events overwrite earlier ones.
     * A window with no resume returns previousPackage, which the tick reads as no change.
     */
    public String getForegroundPackage() {
        UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

        long endTime = System.currentTimeMillis();
        long beginTime = endTime - 2000; // 2秒前から現在まで

        String resumedPackage = null;
        String pausedPackage = null;

        UsageEvents usageEvents = usageStatsManager.queryEvents(beginTime, endTime);
        if (usageEvents != null) {
            while (usageEvents.hasNextEvent()) {
                try {
                    // A fresh Event is filled by each getNextEvent call; an exception skips only
                    // that event.
                    UsageEvents.Event event = new UsageEvents.Event();
                    usageEvents.getNextEvent(event);

                    switch (event.getEventType()) {
                        case UsageEvents.Event.ACTIVITY_RESUMED:
                            resumedPackage = event.getPackageName();
                            break;
                        case UsageEvents.Event.ACTIVITY_PAUSED:
                            pausedPackage = event.getPackageName();
                            break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }

        //こちらはホームボタンをタップしたときの処理
        try {
            // The launcher was resumed and nothing was paused in the window; the flag waits for
            // the tick that next sees a change.
            if (resumedPackage != null && resumedPackage.equals(homePackage) && pausedPackage == null) {
                pendingHomeReturn = true; // 復帰検出を予約
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        //ホーム画面が一時停止しただけのときはホーム前のアプリを返す
        try {
            if (pausedPackage != null && pausedPackage.equals(homePackage) && resumedPackage == null) {
                // packageBeforeHome stays "test" until a tick has recorded a return from the
                // launcher.
                return packageBeforeHome;
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        return resumedPackage != null ? resumedPackage : previousPackage;
    }

    /**
     * Shows the app name and the te200000 string on two lines; used when brightness cannot be
     * written.
     */
    public void showToast(){
        try {
            Toast.makeText(getApplicationContext(), getString(R.string.app_name) + "\n" + getString(R.string.te200000), Toast.LENGTH_LONG).show();
        }catch (Exception e){
            e.getStackTrace();
        }
    }

   /**
    * Writes back the mode and level saved by applyBrightnessLevel and clears "enhance_dousatyuu".
    * The window is taken from MainEmptyActivity.getInstance() first; if that is null, getWindow
    * throws, the catch runs, and nothing is written, so the flag stays set.
    */
   public void restoreBrightness(){
       try {
           resolver = getContentResolver();
           window = MainEmptyActivity.getInstance().getWindow();

           // Stored mode 0 sets manual and 1 sets automatic; any other value leaves the mode as it
           // is.
           if (prefs.getInt("previous_brightness_mode", 0) == 0) {
               Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
           } else if (prefs.getInt("previous_brightness_mode", 0) == 1) {
               Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
           }
           // With no stored level the default is 220; for example, with a maximum of 255 the
           // window fraction is 220/255, about 0.86.
           targetBrightness = prefs.getInt("previous_brightness", 220);
           Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, targetBrightness);
           WindowManager.LayoutParams layoutParams = window.getAttributes();
           layoutParams.screenBrightness = (float) (targetBrightness) / BrightnessHelper.getMaxBrightness(appContext);
           window.setAttributes(layoutParams);

           SharedPreferences.Editor editor = prefs.edit();
           editor.putBoolean("enhance_dousatyuu", false);
           editor.apply();

           if (prefs.getBoolean("toast_message", false)) {
               Toast.makeText(getApplicationContext(), getString(R.string.te128), Toast.LENGTH_SHORT).show();
           }

       }catch (Exception e){
           e.getStackTrace();
       }
   }

    /**
     * type is the per-app level 1, 2 or 3. The current mode and level are stored first, the mode
     * is forced to manual, and then a new level is chosen from the stored "previous_brightness".
     * Other type values keep the current level, which is then written unchanged.
     */
    public void applyBrightnessLevel(int type) {

        try {

            resolver = getContentResolver();

            window = MainEmptyActivity.getInstance().getWindow();


            // If SCREEN_BRIGHTNESS is missing, SettingNotFoundException skips storing it, and
            // targetBrightness keeps the value from the previous call; the mode has already been
            // stored and set to manual.
            try {
                SharedPreferences.Editor editor1 = prefs.edit();
                editor1.putInt("previous_brightness_mode",Settings.System.getInt(resolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
                editor1.apply();

                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                targetBrightness = Settings.System.getInt(
                        resolver,
                        Settings.System.SCREEN_BRIGHTNESS);

                SharedPreferences.Editor editor2 = prefs.edit();
                editor2.putInt("previous_brightness", targetBrightness);
                editor2.apply();
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }


            // The absolute mode only raises toward a floor. With a maximum of 255, type 1 gives
            // (int)(255 × 0.59) = 150, so 100 becomes 150 while 180 stays at 180. Type 2 gives
            // 198, and type 3 always gives the maximum.
            if(!prefs.getBoolean("relative",false)) {

                if(type == 1){

                    if(prefs.getInt("previous_brightness",220) < (BrightnessHelper.getMaxBrightness(appContext) * 0.59)){
                        targetBrightness = (int)(BrightnessHelper.getMaxBrightness(appContext) * 0.59);

                    }

                }else if(type == 2){

                    if(prefs.getInt("previous_brightness",220) < (BrightnessHelper.getMaxBrightness(appContext) * 0.78)){
                        targetBrightness = (int)(BrightnessHelper.getMaxBrightness(appContext) * 0.78);

                    }

                }else if(type == 3){

                    targetBrightness = BrightnessHelper.getMaxBrightness(appContext);

                }

            }else{
                // The relative mode adds a quarter, a half or three quarters of the remaining
                // headroom. Integer division runs before Math.round, so the result is truncated:
                // with a maximum of 255 and a stored 100, 155/4 = 38 gives 138, 155/2 = 77 gives
                // 177, and 38 × 3 = 114 gives 214. Each result is then capped at the maximum.
                if(type == 1) {
                    try {
                        targetBrightness = prefs.getInt("previous_brightness",220) + (Math.round((BrightnessHelper.getMaxBrightness(appContext) - prefs.getInt("previous_brightness",220)) / 4));
                    } catch (Exception e) {
                        targetBrightness = BrightnessHelper.getMaxBrightness(appContext);
                        e.getStackTrace();
                    }

                    if (targetBrightness > BrightnessHelper.getMaxBrightness(appContext)) {
                        targetBrightness = BrightnessHelper.getMaxBrightness(appContext);
                    }

                }else if(type == 2) {
                    try {
                        targetBrightness = prefs.getInt("previous_brightness",220) + ((BrightnessHelper.getMaxBrightness(appContext) - prefs.getInt("previous_brightness",220)) / 2);
                    } catch (Exception e) {
                        targetBrightness = BrightnessHelper.getMaxBrightness(appContext);
                        e.getStackTrace();
                    }

                    if (targetBrightness > BrightnessHelper.getMaxBrightness(appContext)) {
                        targetBrightness = BrightnessHelper.getMaxBrightness(appContext);
                    }

                }else if(type == 3) {
                    try {
                        targetBrightness = prefs.getInt("previous_brightness",220) + (Math.round((BrightnessHelper.getMaxBrightness(appContext) - prefs.getInt("previous_brightness",220)) / 4) * 3);
                    } catch (Exception e) {
                        targetBrightness = BrightnessHelper.getMaxBrightness(appContext);
                        e.getStackTrace();
                    }

                    if (targetBrightness > BrightnessHelper.getMaxBrightness(appContext)) {
                        targetBrightness = BrightnessHelper.getMaxBrightness(appContext);
                    }
                }

            }

            // The system setting is written first, then the window fraction, for example 150/255,
            // about 0.59.
            Settings.System.putInt(resolver,
                    Settings.System.SCREEN_BRIGHTNESS, targetBrightness);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = (float) (targetBrightness) / BrightnessHelper.getMaxBrightness(appContext);
            window.setAttributes(layoutParams);

            // NotifiService is started for every "notifi_pattern" except 3.
            if (prefs.getInt("notifi_pattern", 1) != 3) {
                startService(new Intent(getApplicationContext(), NotifiService.class));
            }

            if(prefs.getBoolean("toast_message",false)) {
                Toast.makeText(getApplicationContext(), getString(R.string.te127), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.getStackTrace();
        }
    }


    /**
     * True whenever the static MainEmptyActivity.instance is non-null; that field is only assigned
     * in MainEmptyActivity.onCreate.
     */
    public final boolean isActivityRunning() {
        try {
            return MainEmptyActivity.getInstance() != null;
        } catch (Exception e) {
            return false;
        }
    }

    // staticな関数として公開
    public static SharedPreferences getPrefs(DetectService instance) {
        // Returns the instance's prefs, which stay null until onStartCommand has run.
        return instance.prefs;
    }

    public static boolean isActivityAlive(DetectService instance) {
        return instance.isActivityRunning();
    }

    /**
     * Settings.System.canWrite reports whether this app holds the modify-system-settings grant
     * needed by restoreBrightness and applyBrightnessLevel.
     */
    public static boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }
}
