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
            // Only package-replaced broadcasts act. A null action just fails the equals check.
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                this.context = context;
                prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
                // Same conditions as StartupReceiver. A missing "app_betsu" counts as on.
                if (prefs.getBoolean("syokaikidou_kanryou",false) && prefs.getBoolean("app_betsu", true)) {
                    Intent intentd = new Intent(UpdateBroadcastReceiver.this.context, MainEmptyService.class);
                    intentd.putExtra("from_update", true);
                    intentd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    UpdateBroadcastReceiver.this.context.startForegroundService(intentd);
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }


}
