/*
 * Hosts the app's main screen. onCreate continues only when a MainEmptyActivity instance exists;
 * otherwise it relaunches through that activity. It then seeds default keys in the shared "app"
 * preferences and wires a three-tab bottom bar that swaps Home, Settings and Info fragments into
 * R.id.container. onResume marks the screen as shown and stops PermissionAutobackService. It then
 * either hands off to MP_PermissionActivity while permissions are missing, or starts DetectService
 * and NotifiService according to the app_betsu and notifi_pattern preferences. showNoticeDialog is
 * reached from the menu or from onResume through ReviewHelper; past a fixed date it switches
 * app_betsu off, stops both services and forces an exit.
 */
package jp.gartenia.android.videoenhancerpro;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.util.Calendar;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

import permission.PermissionUtils;
import rating.RateDialog;
import ui.HomeFragment;
import ui.InfoFragment;
import ui.ReviewHelper;
import ui.SettingsFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Support mail text, built only when the mail menu item is chosen; null until then.
     */
    public String mailBody = null;
    /**
     * The "app" preferences. Null until onCreate gets past its MainEmptyActivity check; onPause,
     * onResume and showNoticeDialog all read it.
     */
    public SharedPreferences prefs = null;
    /**
     * Static cache written by getVersionName. Because it is shared by every instance, a failed
     * lookup leaves whatever it held before, which is initially null.
     */
    public static String versionName;
    public BottomNavigationViewEx bottomNav;
    public static Context appContext;
    public String prefsName = "app";
    public int startCount = 0;
    public boolean pendingFlag = false;
    /**
     * Opened in a browser by the privacy menu item.
     */
    public static String homepageUrl = "https://developer.example/videoenhancerpro";

    /**
     * Asks the package manager for this app's own package info and stores versionName in the
     * static field before returning it. On any exception it returns the field's previous value, so
     * callers must handle null.
     */
    public static String getVersionName(Context context){
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.getStackTrace();
        }
        return versionName;
    }

    /**
     * Positive-button handler of the dismissible dialog: opens a store listing through a market:
     * URI in a new task, then closes this activity.
     */
    private void openPremiumMarket(DialogInterface dialog, int id) {
        Uri uri = Uri.parse("market://details?id=com.example.autooptimization.premium");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Positive-button handler of the non-cancelable dialog: opens the same market listing, then
     * finishes so nothing of this screen remains behind the store.
     */
    private void openPremiumAndExit(DialogInterface dialog, int id) {
        Uri uri = Uri.parse("market://details?id=com.example.autooptimization.premium");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Negative-button handler of the non-cancelable dialog; finishing the activity is its only
     * effect.
     */
    private void exitApp(DialogInterface dialog, int id) {
        finish();
    }

    /**
     * Negative-button handler of the dismissible dialog. It is static because it touches only the
     * dialog passed in.
     */
    public static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Shows the same inflated view in one of two dialogs, and which one depends on today's date
     * compared with a fixed cutoff number. prefs must already be set, so onCreate has to have
     * completed its setup.
     */
    public void showNoticeDialog() {
        // No parent is given because the view is handed to the dialog through setView.
        final View alertView = LayoutInflater.from(this).inflate(R.layout.dialog_new_service_text2, null);
        Calendar cal = Calendar.getInstance();
        int year_num = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to get 1–12.
        int month_num = cal.get(Calendar.MONTH) + 1;
        int day_num = cal.get(Calendar.DAY_OF_MONTH);
        // 今日の日付を yyyyMMdd の数値にする
        String part = String.valueOf(year_num);
        String dateString = String.valueOf(part);
        // A single-digit month or day gets a leading "0" so the result always has eight digits.
        // For example, month 3 and day 14 append "03" then "14", giving year*10000 + 314.
        if (month_num < 10) {
            part = String.valueOf(dateString);
            dateString = part + "0";
        }
        dateString = String.valueOf(dateString + month_num);
        if (day_num < 10) {
            part = String.valueOf(dateString);
            dateString = part + "0";
        }
        dateString = String.valueOf(dateString + day_num);
        // An eight-digit yyyyMMdd value fits easily in an int.
        int hiduke = Integer.parseInt(dateString);
        // Plain integer comparison works because yyyyMMdd numbers sort in calendar order. From the
        // cutoff day onward, this branch runs every time.
        if(hiduke >= 20220901) {
            // app_betsu is switched off first so that onResume no longer restarts DetectService
            // and NotifiService.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("app_betsu", false);
            editor.apply();
            try {
                // When enhance_dousatyuu is set, RestoreBrightnessService is started before the
                // other services are stopped.
                if(prefs.getBoolean("enhance_dousatyuu", false)) {
                    startService(new Intent(getApplicationContext(), RestoreBrightnessService.class));
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
            // Each service is stopped only if the running-service scan finds it.
            if(isNotifiServiceRunning()) stopService(new Intent(getApplicationContext(), NotifiService.class));
            if(isDetectServiceRunning()) stopService(new Intent(getApplicationContext(), DetectService.class));
            try {
                // Back presses and outside taps are ignored, so the user must press a button, and
                // both buttons finish the activity.
                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MyDialogStyle)
                        .setView(alertView)
                        .setCancelable(false)
                        .setNegativeButton(getText(R.string.te604), (dialog, id) -> exitApp(dialog, id))
                        .setPositiveButton(getString(R.string.new1000), (dialog, id) -> openPremiumAndExit(dialog, id))
                        .create();
                alertDialog.show();
            } catch (Exception e) {
                e.getStackTrace();
            }
            return;
        } else {
            try {
                // Before the cutoff the dialog can be cancelled, and the negative button only
                // dismisses it.
                AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.MyDialogStyle)
                        .setView(alertView)
                        .setCancelable(true)
                        .setNegativeButton(getText(R.string.te604), (dialog, id) -> dismissDialog(dialog, id))
                        .setPositiveButton(getString(R.string.new1000), (dialog, id) -> openPremiumMarket(dialog, id))
                        .create();
                alertDialog.show();
            } catch (Exception e) {
                e.getStackTrace();
            }
            return;
        }
    }

    /**
     * Returns true when MainEmptyActivity.getInstance() is non-null; any exception yields false.
     */
    public final boolean isMainEmptyRunning() {
        boolean run = false;
        try {
            MainEmptyActivity mainEmptyActivity = MainEmptyActivity.getInstance();
            if (mainEmptyActivity != null) {
                run = true;
            }
        } catch (Exception e) {

        }
        return run;
    }

    /**
     * Scans running services for a class name equal to getPackageName() plus ".DetectService". It
     * returns false when nothing matches or when the lookup throws.
     */
    public final boolean isDetectServiceRunning(){
        boolean run = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ((getPackageName() + ".DetectService").equals(service.service.getClassName())) {
                    run = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return run;
    }

    /**
     * Same scan as isDetectServiceRunning, but it matches getPackageName() plus ".NotifiService".
     */
    public final boolean isNotifiServiceRunning(){
        boolean run = false;
        try {
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if ((getPackageName() + ".NotifiService").equals(service.service.getClassName())) {
                    run = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return run;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a MainEmptyActivity instance, this activity closes and restarts
        // MainEmptyActivity with main_restart set. CLEAR_TASK drops the old task, and returning
        // here skips all the setup below.
        if(!isMainEmptyRunning()) {
            finish();
            try {
                Intent intent0 = new Intent(getApplicationContext(), MainEmptyActivity.class);
                intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent0.putExtra("main_restart", true);
                startActivity(intent0);
            } catch (Exception e) {
                e.getStackTrace();
            }
            return;
        }
        // セットアップ
        setContentView(R.layout.main);
        // Static reference to the application context, used by onResume to stop
        // PermissionAutobackService.
        appContext = getApplicationContext();
        // MODE_MULTI_PROCESS makes the file reload if another process has changed it.
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        // Each key gets a default only when it is absent, so values already saved survive every
        // launch. All of the puts are written by the single apply below.
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("rate_start_flag_count")) {
            editor.putInt("rate_start_flag_count", 0);
        }
        if (!prefs.contains("rate_request_count")) {
            editor.putInt("rate_request_count", 0);
        }
        if (!prefs.contains("rate_zumi")) {
            editor.putBoolean("rate_zumi", false);
        }
        if (!prefs.contains("rate_time")) {
            // The time-valued keys default to the moment of the first launch.
            editor.putLong("rate_time", System.currentTimeMillis());
        }
        if (!prefs.contains("hdm_apps_zumi")) {
            editor.putBoolean("hdm_apps_zumi", false);
        }
        if (!prefs.contains("hdm_apps_time")) {
            editor.putLong("hdm_apps_time", System.currentTimeMillis());
        }
        if (!prefs.contains("relative")) {
            editor.putBoolean("relative", false);
        }
        if (!prefs.contains("reviewtime2")) {
            editor.putLong("reviewtime2", System.currentTimeMillis());
        }
        if (!prefs.contains("enhance_dousatyuu")) {
            editor.putBoolean("enhance_dousatyuu", false);
        }
        if (!prefs.contains("previous_brightness_mode")) {
            editor.putInt("previous_brightness_mode", 0);
        }
        if (!prefs.contains("previous_brightness")) {
            editor.putInt("previous_brightness", 220);
        }
        if (!prefs.contains("app_betsu")) {
            editor.putBoolean("app_betsu", true);
        }
        if (!prefs.contains("notifi_pattern")) {
            editor.putInt("notifi_pattern", 1);
        }
        if (!prefs.contains("priority")) {
            editor.putInt("priority", 5);
        }
        if (!prefs.contains("selected_app")) {
            editor.putInt("selected_app", 0);
        }
        if (!prefs.contains("toast_message")) {
            editor.putBoolean("toast_message", false);
        }
        if (!prefs.contains("enhance_strength")) {
            editor.putInt("enhance_strength", 3);
        }
        editor.apply();

        // setSelectedItemId runs before the listener is attached, so it triggers nothing. That is
        // why the Home fragment is placed by hand right after.
        bottomNav = findViewById(R.id.bottom_navigation);
        bottomNav.enableAnimation(true);
        bottomNav.enableShiftingMode(false);
        bottomNav.enableItemShiftingMode(true);
        bottomNav.setSelectedItemId(R.id.navigation1);

        HomeFragment homeFragment = HomeFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, homeFragment).commit();
        // Only indexes 1 and 2 are tinted unselected here; index 0 keeps its layout tint until the
        // first tab change.
        bottomNav.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
        bottomNav.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
        bottomNav.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
        bottomNav.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));

        // Each tab replaces the container with a fresh fragment, tints its own index selected and
        // the other two unselected. Indexes 0, 1 and 2 correspond to navigation1, navigation2 and
        // navigation3. Returning true lets the bar show the item as selected; unknown ids return
        // false.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation1:
                        HomeFragment homeFragment = HomeFragment.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, homeFragment).commit();
                        bottomNav.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentSelected));
                        bottomNav.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentSelected));
                        bottomNav.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        return true;
                    case R.id.navigation2:
                        SettingsFragment settingsFragment = SettingsFragment.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, settingsFragment).commit();
                        bottomNav.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentSelected));
                        bottomNav.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentSelected));
                        bottomNav.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        return true;
                    case R.id.navigation3:
                        InfoFragment infoFragment = InfoFragment.newInstance();
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, infoFragment).commit();
                        bottomNav.setIconTintList(2, getResources().getColorStateList(R.color.colorNavAccentSelected));
                        bottomNav.setIconTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setIconTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setTextTintList(2, getResources().getColorStateList(R.color.colorNavAccentSelected));
                        bottomNav.setTextTintList(1, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        bottomNav.setTextTintList(0, getResources().getColorStateList(R.color.colorNavAccentUnselected));
                        return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The settings-screen group is hidden on this screen.
        menu.setGroupVisible(R.id.group_settings_screen, false);
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the same notice dialog that onResume may show, but on demand.
        if (id == R.id.action_message) {
            try {
                showNoticeDialog();
            } catch (Exception e) {
                e.getStackTrace();
            }
            return false;
        }
        if (id == R.id.action_share) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The shared text is the app name followed by a store link built from this package
                // name.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name) + "\n"+"https://play.google.com/store/apps/details?id="+getPackageName());
                intent.setType("text/plain");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.te85)));
            } catch (Exception e) {
                e.getStackTrace();
            }
            return true;
        }
        if (id == R.id.action_apps) {
            try {
                Uri uri = Uri.parse("market://search?q=pub:Sample Publisher");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.getStackTrace();
            }
            return true;
        }
        if (id == R.id.action_mail) {
            try {
                // The body always holds a localized lead-in, the device model and the API level. A
                // version line is added only when getVersionName returned non-null.
                if ((versionName = getVersionName(getApplicationContext())) != null) {
                    mailBody = getString(R.string.te90)
                            + Build.MODEL
                            + "\nAPI: " + Build.VERSION.SDK_INT
                            + "\nApp Version: " + versionName
                            + "\n";
                }
                if (versionName == null) {
                    mailBody = getString(R.string.te90)
                            + Build.MODEL
                            + "\nAPI: " + Build.VERSION.SDK_INT
                            + "\n";
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                String[] address = {"support@developer.example"};
                intent.putExtra(Intent.EXTRA_EMAIL, address);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, mailBody + "\n\n");
                // message/rfc822 limits the chooser to apps that handle mail.
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.te91)));
            } catch (Exception e) {
                e.getStackTrace();
            }
            return true;
        }
        if (id == R.id.action_review) {
            try {
                // The rating dialog receives the app name in its arguments under "app_name".
                RateDialog.RateDialogFragment rateDialogFragment = new RateDialog.RateDialogFragment();
                Bundle args = new Bundle();
                args.putString("app_name", getString( R.string.app_name ) ) ;
                rateDialogFragment.setArguments( args );
                rateDialogFragment.show( getSupportFragmentManager(), "dialog" );
            } catch (Exception e) {
                e.getStackTrace();
            }
            return true;
        }
        if (id == R.id.privacy) {
            Uri uri = Uri.parse(homepageUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // resolveActivity returns null when no app can open the URI, and the launch is then
            // skipped instead of throwing ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears main_hyoujityuu, which onResume sets, so the flag is true only while this screen is
     * in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("main_hyoujityuu", false);
            editor.apply();
        } catch(Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("main_hyoujityuu", true);
            editor.apply();
        } catch(Exception e) {
            e.getStackTrace();
        }
        try {
            // Uses the static appContext set in onCreate.
            appContext.stopService(new Intent(appContext.getApplicationContext(), PermissionAutobackService.class));
        } catch (Exception e) {
            e.getStackTrace();
        }
        startCount = 0;
        // needsPermissionRequest is called with a fixed set of flags. When it reports a missing
        // permission, MP_PermissionActivity is launched with usage and system requests, their
        // description texts and this class name, and this activity finishes.
        if (PermissionUtils.needsPermissionRequest(this, false, true, true, false, false, false, false, false, "", false)) {
            Intent intent = new Intent(MainActivity.this, MP_PermissionActivity.class);
            intent.putExtra("usage", true);
            intent.putExtra("usage_desc", getString(R.string.mp_setsumei6));
            intent.putExtra("system", true);
            intent.putExtra("system_desc", getString(R.string.mp_setsumei15));
            intent.putExtra("class_name", "jp.gartenia.android.videoenhancerpro.MainActivity");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            try {
                // With app_betsu on (default true), DetectService starts if not found running.
                // NotifiService starts for notifi_pattern 1, and for pattern 2 only while
                // enhance_dousatyuu is true. For example, pattern 2 with enhance_dousatyuu false
                // starts DetectService alone.
                if(prefs.getBoolean("app_betsu", true) && !isDetectServiceRunning()) startService(new Intent(getApplicationContext(), DetectService.class));
                if(prefs.getBoolean("app_betsu", true)) {
                    if(prefs.getInt("notifi_pattern", 1) == 1 && !isNotifiServiceRunning()) startService(new Intent(getApplicationContext(), NotifiService.class));
                    if(prefs.getInt("notifi_pattern", 1) == 2 &&prefs.getBoolean("enhance_dousatyuu", false) && !isNotifiServiceRunning()) startService(new Intent(getApplicationContext(), NotifiService.class));
                }
                SharedPreferences.Editor editor = prefs.edit();
                // Set only on the path where no permission request was needed.
                editor.putBoolean("syokaikidou_kanryou", true);
                editor.apply();
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        try {
            // Checked on every resume, whichever branch ran above; ReviewHelper decides whether
            // the notice dialog appears.
            if (ReviewHelper.shouldShowDialog(this)) {
                showNoticeDialog();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
