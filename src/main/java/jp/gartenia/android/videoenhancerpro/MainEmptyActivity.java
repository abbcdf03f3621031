/*
 * Starts, acts on two boolean intent extras, and finishes within the same onCreate. "restart"
 * stops MainEmptyService, turns "app_betsu" back on and then starts the brightness-related
 * services after short delays. "main_restart" opens VEMainActivityNew. The static instance it sets
 * is what DetectService uses to decide whether to relaunch it and to get a window for brightness
 * changes.
 */
package jp.gartenia.android.videoenhancerpro;

import base.BaseActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class MainEmptyActivity extends BaseActivity {

    public SharedPreferences prefs = null;

    public boolean restartRequested = false;

    public boolean mainRestart = false;

    /**
     * Set in onCreate and read by DetectService.isActivityRunning and its brightness methods.
     */
    public static MainEmptyActivity instance;

    public static synchronized MainEmptyActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        instance = this;

        try {
            Intent intent = getIntent();
            restartRequested = intent.getBooleanExtra("restart", false);
            mainRestart = intent.getBooleanExtra("main_restart", false);
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            // prefs is loaded only on this path, and the delayed tasks below rely on it being set.
            if (restartRequested) {
                try {
                    stopService(new Intent(getApplicationContext(), MainEmptyService.class));
                } catch (Exception e) {
                    e.getStackTrace();
                }

                prefs = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);

                SharedPreferences.Editor editor = prefs.edit();
                // Setting "app_betsu" true turns DetectService's per-app checks back on;
                // MainEmptyService had set it false.
                editor.putBoolean("app_betsu", true);
                editor.apply();

                // The tasks are posted to the main looper and use the application context, so they
                // still run after finish() below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        //画面明るさ変更サービス
                        try {
                            startService(new Intent(getApplicationContext(), ChangeBrightnessService.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                        // Because && binds tighter than ||, NotifiService starts for pattern 1, or
                        // for pattern 2 only while "enhance_dousatyuu" is true.
                        if (getPrefs(MainEmptyActivity.this).getInt("notifi_pattern", 1) == 1 || getPrefs(MainEmptyActivity.this).getInt("notifi_pattern", 1) == 2 && getPrefs(MainEmptyActivity.this).getBoolean("enhance_dousatyuu", false)) {
                            startService(new Intent(getApplicationContext(), NotifiService.class));
                        }

                        try {
                            startService(new Intent(getApplicationContext(), WidgetService2.class));
                        } catch (Exception e) {
                            e.getStackTrace();
                        }

                    }
                }, 100);

                try {
                    // DetectService starts 200 ms in, after the 100 ms services.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            startService(new Intent(getApplicationContext(), DetectService.class));

                        }
                    }, 200);
                } catch (Exception e) {
                    e.getStackTrace();
                }

            }
        }catch (Exception e){
            e.getStackTrace();
        }

        if (mainRestart) {
            try {
                Intent intent = new Intent(getApplicationContext(), VEMainActivityNew.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        // Runs on every path, so the activity closes right after scheduling its work.
        finish();

    }

    // staticな関数として公開
    public static SharedPreferences getPrefs(MainEmptyActivity instance) {
        return instance.prefs;
    }
}
