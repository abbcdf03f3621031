/*
 * Receiver that, on any broadcast it is given, starts MainEmptyService in the foreground with
 * "from_update" set to true. It does so only when "syokaikidou_kanryou" is true and "app_betsu" is
 * not false. The intent's action is not checked.
 */
package jp.gartenia.android.videoenhancerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartupReceiver extends BroadcastReceiver{
    public SharedPreferences prefs = null;
    public Context context = null;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            // A missing "app_betsu" counts as on here, while the tile reads a missing key as off.
            // A missing "syokaikidou_kanryou" blocks the start.
            if (prefs.getBoolean("syokaikidou_kanryou",false) && prefs.getBoolean("app_betsu", true)) {
                Intent serviceIntent = new Intent(context, MainEmptyService.class);
                serviceIntent.putExtra("from_update", true);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startForegroundService(serviceIntent);
            }
        }catch(Exception e){
            e.getStackTrace();
        }
    }
}
