/*
 * Foreground service that sets "app_betsu" to false, which stops DetectService's ticks from
 * acting, and starts WidgetService2 unless the intent has "from_update"; DetectService starts it
 * with that extra set.
 */
package jp.gartenia.android.videoenhancerpro;

import common.BrightnessHelper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

public class MainEmptyService extends Service {

    public SharedPreferences prefs = null;

    public String channelId = "my_channel_id_0111111999";

    public boolean fromUpdate = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try{
            stopForeground(true);
        }catch (Exception e){
            e.getStackTrace();
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Enters the foreground with the same id and notification as DetectService before any
        // other work.
        startForeground(111111, BrightnessHelper.getInstance(getApplicationContext()).buildNotification());

        prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("app_betsu", false);
        editor.apply();

        try{

            // On a sticky restart the intent can be null; the exception is caught and
            // WidgetService2 is not started.
            fromUpdate = intent.getBooleanExtra("from_update", false);

            if(!fromUpdate) {
                startService(new Intent(getApplicationContext(), WidgetService2.class));
            }

        }catch (Exception e){
            e.getStackTrace();
        }

        return START_STICKY;
    }
}
