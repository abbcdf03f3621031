/*
 * Checks what the launcher forwarder, the main screen, its options menu, the rate and notice
 * dialogs and the Review screen do under Robolectric, mostly by reading which activities and
 * services each step starts or stops. setUp runs before every test: it clears the static
 * MainEmptyActivity.instance and grants everything, so no helper window or grant state carries
 * over from an earlier test. Most tests build MainActivity through startMain. The Support readers
 * drain Robolectric's queues of started intents, so each assertion sees only what happened since
 * the previous read.
 */
package jp.gartenia.android.videoenhancerpro;

import static jp.gartenia.android.videoenhancerpro.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import rating.RateDialog;
import ui.HomeFragment;
import ui.InfoFragment;
import ui.ReviewHelper;
import ui.SettingsFragment;

/** The screens of the other version. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionTest {

    @Before
    public void setUp() {
        // Without this reset a helper window created by an earlier test would still be set here,
        // and mainScreenWithoutTheHelperWindowRelaunchesThroughIt could not see MainActivity start
        // without one.
        MainEmptyActivity.instance = null;
        grantAll();
    }

    /**
     * The helper window has to exist before MainActivity is created, otherwise MainActivity
     * finishes and relaunches as in the test below. idle(0) then runs the main-looper work that is
     * already due, so fragments and dialogs are in place before the caller asserts.
     */
    private MainActivity startMain() {
        helperWindow();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    @Test
    public void forwarderOpensTheMainScreenOrAStorePage() {
        // With no extras the forwarder opens MainActivity and finishes itself.
        MainActivity0 forwarder = Robolectric.buildActivity(MainActivity0.class).setup().get();
        assertEquals(Arrays.asList("MainActivity"), startedActivities());
        assertTrue(forwarder.isFinishing());

        // A click_action extra sends the user to the store details page of the package it names
        // instead, and the forwarder still finishes.
        forwarder = Robolectric.buildActivity(MainActivity0.class, new Intent().putExtra("click_action", "com.example.x")).setup().get();
        assertEquals("market://details?id=com.example.x", nextActivity().getDataString());
        assertTrue(forwarder.isFinishing());
    }

    @Test
    public void mainScreenWithoutTheHelperWindowRelaunchesThroughIt() {
        // Only create() runs and no helper window was built, so the screen finishes at once and
        // restarts through MainEmptyActivity with main_restart set to true.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        Intent relaunch = nextActivity();
        assertEquals(MainEmptyActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("main_restart", false));
    }

    @Test
    public void mainScreenStartsServicesAndSwitchesTabs() {
        MainActivity activity = startMain();
        // Startup starts these two services in this order and sets syokaikidou_kanryou, which the
        // boot receivers in TogglesTest check before they do anything.
        assertEquals(Arrays.asList("DetectService", "NotifiService"), started());
        assertTrue(prefs().getBoolean("syokaikidou_kanryou", false));
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(Arrays.asList(R.id.action_share, R.id.action_message, R.id.action_apps, R.id.action_mail,
                R.id.action_review, R.id.privacy), shownMenuItems(activity));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);

        int selected = activity.getColor(R.color.colorNavAccentSelected);
        int unselected = activity.getColor(R.color.colorNavAccentUnselected);
        // Tabs are clicked settings, info, home, so the last click brings back the fragment the
        // screen started with. After each click only the clicked tab has the selected text color
        // and the other two have the unselected color.
        int[] tabs = {R.id.navigation2, R.id.navigation3, R.id.navigation1};
        Class<?>[] fragments = {SettingsFragment.class, InfoFragment.class, HomeFragment.class};
        for (int t = 0; t < tabs.length; t++) {
            activity.findViewById(tabs[t]).performClick();
            idle(0);
            assertEquals(fragments[t], activity.getFragmentManager().findFragmentById(R.id.container).getClass());
            for (int tab : tabs) {
                assertEquals(tab == tabs[t] ? selected : unselected, ((TextView) activity.findViewById(tab)).getCurrentTextColor());
            }
        }
    }

    @Test
    public void mainScreenMenuItems() {
        MainActivity activity = startMain();
        // Drops one start that startup left in the queue, so each menu click below reads only its
        // own intent.
        nextActivity();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, so the text sits on the wrapped intent in EXTRA_INTENT,
        // not on the started intent.
        assertEquals("Video Enhancer\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                ((Intent) nextActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_apps);
        assertEquals("market://search?q=pub:Sample Publisher", nextActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_mail);
        // Mail also goes through a chooser. The body holds the device model, the API level and the
        // app version, followed by empty lines.
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@developer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Device: " + Build.MODEL + "\nAPI: " + Build.VERSION.SDK_INT + "\nApp Version: 1.0\n\n\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // Built with the same URL as the privacy item, so the browser registered below matches
        // that item's intent exactly.
        Intent homepage = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.homepageUrl));
        shadowOf(activity).clickMenuItem(R.id.privacy);
        // When nothing resolves the page, the privacy item starts nothing at all, so the queue
        // stays empty.
        assertNull("no browser, no page", nextActivity());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(homepage, browser);
        shadowOf(activity).clickMenuItem(R.id.privacy);
        assertEquals(MainActivity.homepageUrl, nextActivity().getDataString());

        // The negative button and then the positive button each dismiss the dialog. Only the
        // positive one sets rate_zumi and opens the store page, which is why exactly one start is
        // left after the loop.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            shadowOf(activity).clickMenuItem(R.id.action_review);
            idle(0);
            DialogFragment rate = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
            assertTrue(rate instanceof RateDialog.RateDialogFragment);
            AlertDialog dialog = (AlertDialog) rate.getDialog();
            assertEquals(activity.getString(R.string.rate_message, "Video Enhancer"), shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            idle(0);
            assertFalse(dialog.isShowing());
        }
        assertTrue(prefs().getBoolean("rate_zumi", false));
        assertEquals("market://details?id=" + activity.getPackageName(), nextActivity().getDataString());
        assertNull("later opens nothing", nextActivity());
    }

    @Test
    public void noticeDialogAfterTheCutoffTurnsTheAppOff() {
        MainActivity activity = startMain();
        // Drains the startup starts so that the lists below hold only what the notice dialog
        // caused.
        started();
        stopped();
        // The ActivityManager shadow is made to report both services as running and
        // enhance_dousatyuu is set. With that state, the dialog stops both services and starts
        // RestoreBrightnessService.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : Arrays.asList(DetectService.class, NotifiService.class)) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(activity, service);
            running.add(info);
        }
        shadowOf(activity.getSystemService(ActivityManager.class)).setServices(running);
        prefs().edit().putBoolean("enhance_dousatyuu", true).commit();

        shadowOf(activity).clickMenuItem(R.id.action_message);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // app_betsu is already false and the services are already stopped while the dialog is
        // still open, so neither button is needed to turn the app off.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertEquals(Arrays.asList("RestoreBrightnessService"), started());
        assertEquals(Arrays.asList("NotifiService", "DetectService"), stopped());

        // The positive button opens a store page and finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.example.autooptimization.premium", nextActivity().getDataString());
        assertTrue(activity.isFinishing());

        // A second screen and the negative button: it also finishes, and no service is started
        // again.
        MainActivity second = startMain();
        shadowOf(second).clickMenuItem(R.id.action_message);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertTrue(second.isFinishing());
        assertEquals("per-app mode stays off", Arrays.asList("RestoreBrightnessService"), started());
    }

    @Test
    public void mainScreenWithoutAPermissionOpensThePermissionScreen() {
        // Usage access and notifications are granted, write-settings is not.
        grant(true, false, true);
        MainActivity activity = startMain();
        Intent permission = nextActivity();
        assertEquals(MP_PermissionActivity.class.getName(), permission.getComponent().getClassName());
        // The permission screen is given the class to reopen once everything is granted, and no
        // notification extra is passed to it.
        assertEquals(MainActivity.class.getName(), permission.getStringExtra("class_name"));
        assertFalse(permission.hasExtra("notification"));
        assertTrue(activity.isFinishing());
        // No service starts while a grant is missing.
        assertTrue(started().isEmpty());
    }

    @Test
    public void noticeDialogShowsWhenReviewHelperSaysSo() {
        // One day in milliseconds.
        long days = 24 * 60 * 60 * 1000L;
        // The start count is one below START_COUNT and rate_time is four days back, so this launch
        // is enough for the dialog. Showing it resets the count to 0, raises rate_request_count to
        // 1 and clears app_betsu.
        prefs().edit().putBoolean("rate_zumi", false).putInt("rate_start_flag_count", ReviewHelper.START_COUNT - 1)
                .putLong("rate_time", now() - 4 * days).commit();
        startMain();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertEquals(0, prefs().getInt("rate_start_flag_count", -1));
        assertEquals(1, prefs().getInt("rate_request_count", 0));

        // shouldShowDialog counts a start itself: after START_COUNT - 2 the first call is false
        // and the next call is true with no pref change. With the count one below and only one day
        // passed, it is still false.
        prefs().edit().putInt("rate_start_flag_count", ReviewHelper.START_COUNT - 1).putLong("rate_time", now() - days).commit();
        assertFalse("too soon", ReviewHelper.shouldShowDialog(app()));
        prefs().edit().putInt("rate_start_flag_count", ReviewHelper.START_COUNT - 2).putLong("rate_time", now() - 4 * days).commit();
        assertFalse("too few starts", ReviewHelper.shouldShowDialog(app()));
        assertTrue(ReviewHelper.shouldShowDialog(app()));
        // Once rate_zumi is set, the answer is false even with the count at START_COUNT.
        prefs().edit().putBoolean("rate_zumi", true).putInt("rate_start_flag_count", ReviewHelper.START_COUNT).commit();
        assertFalse("rated", ReviewHelper.shouldShowDialog(app()));
    }

    @Test
    public void reviewPromptButtons() {
        // The text is formatted with the app name. The star animation does not run at once and is
        // running after 1000 ms of looper time.
        Review review = Robolectric.buildActivity(Review.class).setup().get();
        assertEquals(review.getString(R.string.te603, "Video Enhancer"),
                ((TextView) review.findViewById(R.id.setsumei)).getText().toString());
        AnimationDrawable star = (AnimationDrawable) ((ImageView) review.findViewById(R.id.star)).getDrawable();
        assertFalse(star.isRunning());
        idle(1000);
        assertTrue(star.isRunning());

        // Back does not close this screen.
        review.onBackPressed();
        assertFalse(review.isFinishing());
        // button1 sets reviewzumi and closes the screen without opening anything.
        review.findViewById(R.id.button1).performClick();
        assertTrue(prefs().getBoolean("reviewzumi", false));
        assertTrue(review.isFinishing());
        assertNull(nextActivity());

        // The prefs are cleared so that reviewzumi from the first run does not affect the second.
        prefs().edit().clear().commit();
        review = Robolectric.buildActivity(Review.class).setup().get();
        // button2 also sets reviewzumi, and it opens this package's store page before the screen
        // finishes.
        review.findViewById(R.id.button2).performClick();
        assertTrue(prefs().getBoolean("reviewzumi", false));
        assertEquals("market://details?id=" + review.getPackageName(), nextActivity().getDataString());
        assertTrue(review.isFinishing());
    }
}
