/*
 * Starts MainEmptyService in the foreground, with "from_update" set, after this app's own package
 * has been replaced. It uses the same preference checks as StartupReceiver.
 */
package jp.gartenia.android.videoenhancerpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class UpdateBroadcastReceiver extends BroadcastReceiver {
    public SharedPreferences prefs = null;
    public Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Only ACTION_MY_PACKAGE_REPLACED is handled. Any other action, or a null one, fails
            // this equals check and does nothing.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                this.context = context;
                prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                // Needs "syokaikidou_kanryou" to be true. "app_betsu" defaults to true here, so
                // only an explicit false stops the start.
                if (prefs.getBoolean("syokaikidou_kanryou",false) && prefs.getBoolean("app_betsu", true)) {
                    Intent serviceIntent = new Intent(context, MainEmptyService.class);
                    serviceIntent.putExtra("from_update", true);
                    serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // A service started with startForegroundService must call startForeground soon
                    // after, or the system stops it.
                    context.startForegroundService(serviceIntent);
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


}
