/*
 * Launches the app the way the launcher does, follows the chain of screens that finish and start
 * others, and prints the texts and switch states of the screen that stays open. The grant system
 * property decides whether usage access, write-settings and the notification permission are
 * granted before the launch.
 */
package jp.gartenia.android.videoenhancerpro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppOpsManager;

import java.util.List;

/**
 * Starts the app the way the launcher does and prints what the screen shows.
 * {@code mvn -q test -Dtest=StartApp}; with {@code -Dgrant=true} the user has first granted usage
 * access and write-settings in the system's settings.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property and is false when the property is absent.
        boolean grant = Boolean.getBoolean("grant");
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        for (String op : new String[]{AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.OPSTR_WRITE_SETTINGS}) {
            appOps.setMode(op, android.os.Process.myUid(), app.getPackageName(),
                    grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
        }
        if (grant) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The first activity that answers the package's launcher intent is the one started.
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        Intent next;
        // A start is followed only while the current screen is finishing. Starts of
        // MainEmptyActivity are drained but not built, so the printed screen is never the helper
        // window. The loop ends when the queue is empty or the current screen stays open.
        while ((next = shadowOf(app).getNextStartedActivity()) != null && activity.isFinishing()) {
            if (next.getComponent() != null && !next.getComponent().getClassName().endsWith("MainEmptyActivity")) {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        // The sleep gives real background threads time to finish before the looper runs what they
        // posted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Invisible views are skipped together with their subtrees. CompoundButton is checked before
     * TextView, so a switch prints only its on/off state and not its label. Only ViewGroups are
     * descended into.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof CompoundButton) {
            System.out.println("  [" + (((CompoundButton) view).isChecked() ? "on" : "off") + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
