/*
 * Backs a Quick Settings tile that shows and flips the "app_betsu" flag in the "app" shared
 * preferences. The lifecycle callbacks and onStartCommand reread the flag and set the tile to
 * active or inactive. A click calls startEnhancing or stopEnhancing, which write the flag and
 * start or stop the related services. After that the click refreshes WidgetService2 and the tile.
 * The prefs field is shared state: updateTileState and onStartCommand assign it, and the click
 * path reads it afterwards.
 */
package jp.gartenia.android.videoenhancerpro;

import android.app.AppOpsManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

public class QuickSettingTileService2 extends TileService {

    /**
     * Assigned only in updateTileState and onStartCommand, and only after they find a non-null
     * tile; until then it stays null.
     */
    public SharedPreferences prefs = null;

    @Override
    public void onTileAdded() {
        updateTileState();
    }

    @Override
    public void onTileRemoved() {

    }

    @Override
    public void onStartListening() {
        updateTileState();
    }

    @Override
    public void onStopListening() {
        updateTileState();
    }

    @Override
    public void onClick() {
        try {
            final Tile tile = getQsTile();
            if(tile == null) {
                return;
            }
            // Uses the prefs loaded by updateTileState or onStartCommand. A missing key counts as
            // off, as the tile shows it, so the click turns enhancing on.
            if (!prefs.getBoolean("app_betsu", false)) {
                // Turning on needs the usage-stats app op allowed for this app. Without it only a
                // toast is shown, and the flag stays false.
                if (!hasUsageStatsPermission()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.te200000), Toast.LENGTH_LONG).show();
                } else {
                    startEnhancing();
                }
            } else {
                stopEnhancing();
            }
            // VEMainActivityNew is reopened only while "main_hyoujityuu" is true. Its own try
            // keeps a failed launch from skipping the widget and tile refresh below.
            try {
                if (prefs.getBoolean("main_hyoujityuu", false)) {
                    Intent intent1 = new Intent(getApplicationContext(), VEMainActivityNew.class);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent1);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // The intent carries no action, so WidgetService2 only redraws the widget image
                // from the new flag and does not run its own toggle.
                Intent intent = new Intent(getApplicationContext(), WidgetService2.class);
                startService(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
            // apply() updates the in-memory values before it returns, so this reread already sees
            // the flag written above.
            updateTileState();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Reloads prefs and sets the tile from "app_betsu": true gives STATE_ACTIVE, and false or a
     * missing key gives STATE_INACTIVE. updateTile() is what makes the system show the new state.
     */
    public void updateTileState() {
        try {
            final Tile tile = getQsTile();
            if(tile == null) return;

            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            if (prefs.getBoolean("app_betsu", false)) {
                tile.setState(Tile.STATE_ACTIVE);
            } else {
                tile.setState(Tile.STATE_INACTIVE);
            }
            tile.updateTile();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Does the same refresh as updateTileState when the service is started directly. It returns
     * START_STICKY even when there is no tile yet.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final Tile tile = getQsTile();
            if (tile == null) {
                return Service.START_STICKY;
            }
            prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            if (prefs.getBoolean("app_betsu", false)) {
                tile.setState(Tile.STATE_ACTIVE);
            } else {
                tile.setState(Tile.STATE_INACTIVE);
            }
            tile.updateTile();
        }catch(Exception e){
            e.getStackTrace();
        }
        return Service.START_STICKY;
    }

    /**
     * Checks OPSTR_GET_USAGE_STATS for this app's uid. Only MODE_ALLOWED counts, so MODE_DEFAULT
     * or MODE_IGNORED give false.
     */
    public boolean hasUsageStatsPermission() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Steps run in this order: stop MainEmptyService, write the flag true, start
     * ChangeBrightnessService, start DetectService 100 ms later, then start NotifiService if the
     * notification setting asks for it.
     */
    public void startEnhancing() {
        try {
            stopService(new Intent(getApplicationContext(), MainEmptyService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Toast.makeText(getApplicationContext(), getString(R.string.te200001), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_betsu", true);
            editor.apply();
            try {
                Intent intent = new Intent(getApplicationContext(), ChangeBrightnessService.class);
                startService(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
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
                // NotifiService starts when "notifi_pattern" is 1, which is also the default when
                // the key is missing, or when it is 2 and "enhance_dousatyuu" is true. Any other
                // value, for example 3, starts nothing.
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

    /**
     * Writes the flag false, then starts RestoreBrightnessService only while "enhance_dousatyuu"
     * is true, then stops NotifiService and DetectService. Each step has its own try, so one
     * failure does not skip the rest.
     */
    public void stopEnhancing() {
        try {
            Toast.makeText(getApplicationContext(), getString(R.string.te200002), Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_betsu", false);
            editor.apply();
            try {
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
            try {
                Intent intent3 = new Intent(getApplicationContext(), DetectService.class);
                stopService(intent3);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

}
