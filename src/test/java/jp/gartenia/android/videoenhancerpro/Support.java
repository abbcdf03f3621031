/*
 * Static helpers the tests share: Robolectric's application and its "app" preferences, the user's
 * grants, the main looper's clock, the queues of started and stopped services and started
 * activities, the options menu, and fake installed apps. The queue readers drain Robolectric's
 * records. Their calls are therefore interleaved with the code under test, and each call returns
 * only what happened since the previous one.
 */
package jp.gartenia.android.videoenhancerpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the user's grants, the "app" prefs, the main looper, installed apps. */
final class Support {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
    }

    /** The user's part in the system's settings. */
    static void grant(boolean usage, boolean writeSettings, boolean notifications) {
        // Usage access and write-settings are app ops set for this uid and package. MODE_DEFAULT
        // stands for not granted. Notifications is a runtime permission, so it is granted or
        // denied on the application shadow instead.
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app().getPackageName(),
                usage ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app().getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        if (notifications) {
            shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    static void grantAll() {
        grant(true, true, true);
    }

    /** The invisible helper whose window the brightness goes to, as the app starts it. */
    static MainEmptyActivity helperWindow() {
        // Only create() runs; the window is never started or resumed.
        return Robolectric.buildActivity(MainEmptyActivity.class).create().get();
    }

    /** Starts the service the way Android starts it for startService(intent). */
    static <T extends Service> T run(Class<T> service, Intent intent) {
        // Flags 0 and start id 1, the values of a first start.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    static void idle(long ms) {
        // Moves the looper clock forward by ms and runs every task due by then. With 0, only the
        // tasks already due run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets real background threads (executor, AsyncTask, Timer) work until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds in all, idling the main looper after each
        // sleep. It returns without failing if the condition never holds, so the caller's next
        // assertion reports the problem.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    /** Class names of the services started (or stopped) since the last call. */
    static List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            // The short class name is relative to the package, and the leading dot is removed. For
            // example, ".DetectService" becomes "DetectService". A class outside the package keeps
            // its full name.
            names.add(i.getComponent().getShortClassName().replaceFirst("^\\.", ""));
        }
        return names;
    }

    static List<String> stopped() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; ) {
            names.add(i.getComponent().getShortClassName().replaceFirst("^\\.", ""));
        }
        return names;
    }

    /** Class names of the activities started since the last call, the latest first. */
    static List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = nextActivity()) != null; ) {
            names.add(i.getComponent().getShortClassName().replaceFirst("^\\.", ""));
        }
        return names;
    }

    static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Ids of the items the screen's options menu shows. */
    static List<Integer> shownMenuItems(Activity activity) {
        // The PopupMenu only supplies an empty Menu for the activity to fill. Hidden items are
        // left out, so the list matches what the user sees.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    /** Installs an app with a launcher activity; the home app also answers the HOME intent. */
    static void install(String packageName, String label, boolean home) {
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.name = label;
        // The label is set on both the application and the resolve info, so either lookup yields
        // it.
        appInfo.nonLocalizedLabel = label;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = appInfo;
        shadowOf(app().getPackageManager()).installPackage(packageInfo);
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = appInfo;
        info.nonLocalizedLabel = label;
        // An app is registered for only one intent: HOME if home is true, otherwise LAUNCHER,
        // never both.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(home ? Intent.CATEGORY_HOME : Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
