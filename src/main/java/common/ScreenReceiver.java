/*
 * Relays screen-on and screen-off broadcasts to a MonitorControl, so that its watcher runs only
 * while the screen is on.
 */
package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops monitoring when the screen goes off and starts it again when the screen comes on.
 */
public class ScreenReceiver extends BroadcastReceiver {

    public final MonitorControl monitor;

    public ScreenReceiver(MonitorControl monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored. A repeated broadcast simply repeats the call, so the
        // monitor must accept a start or stop twice in a row.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            monitor.stopMonitoring();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            monitor.startMonitoring();
        }
    }
}
