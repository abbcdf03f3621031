/*
 * Runs the main settings screen, the permission hand-off, the menu and the app list under
 * Robolectric. Tests seed the "app" preferences and start VEMainActivityNew through start(). They
 * then read back preferences, switch states, dialogs and the lists of started and stopped services
 * and activities. Those lists are drained between steps, so each check sees only the effect of the
 * last action. The app list tests install fake launcher entries and wait for the list to fill in.
 */
package jp.gartenia.android.videoenhancerpro;

import static jp.gartenia.android.videoenhancerpro.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

/** The settings screen and the app list. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // No helper window may carry over between tests, because every start of the screen opens
        // MainEmptyActivity.
        MainEmptyActivity.instance = null;
        grantAll();
    }

    private VEMainActivityNew start() {
        // setup() takes the activity through create, start and resume. Idling then runs the work
        // it posted to the main looper before any assertion.
        VEMainActivityNew activity = Robolectric.buildActivity(VEMainActivityNew.class).setup().get();
        idle(0);
        return activity;
    }

    private String text(VEMainActivityNew activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startWithPermissionsShowsRowsAndStartsServices() {
        // Per-app mode on, notification pattern 2, priority 3 and a level applied. This is enough
        // for the screen to start both services and show these choices.
        prefs().edit().putBoolean("app_betsu", true).putInt("notifi_pattern", 2).putInt("priority", 3)
                .putBoolean("enhance_dousatyuu", true).commit();
        VEMainActivityNew activity = start();

        assertEquals(Arrays.asList("MainEmptyActivity"), startedActivities());
        assertEquals(activity.getString(R.string.te63), text(activity, R.id.notification_text));
        assertEquals(activity.getString(R.string.te68), text(activity, R.id.priority_text));
        assertTrue(((Switch) activity.findViewById(R.id.onoff2)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.onoff7)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.onoff9)).isChecked());
        // With per-app mode on, the start brings up DetectService and then NotifiService, in that
        // order.
        assertEquals(Arrays.asList("DetectService", "NotifiService"), started());
        // syokaikidou_kanryou is written only by a start that had every permission; in the
        // permission test it stays absent.
        assertTrue(prefs().getBoolean("syokaikidou_kanryou", false));
        assertTrue(prefs().getBoolean("main_hyoujityuu", false));
    }

    @Test
    public void startSeedsDefaultsAndStartsNoServiceWhilePerAppModeIsOff() {
        // From empty preferences the screen seeds these defaults: per-app mode off, pattern 1,
        // priority 5 and a saved brightness of 220.
        start();
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertEquals(1, prefs().getInt("notifi_pattern", 0));
        assertEquals(5, prefs().getInt("priority", 0));
        assertEquals(220, prefs().getInt("previous_brightness", 0));
        assertTrue(started().isEmpty());
    }

    @Test
    public void startWithoutAPermissionOpensThePermissionScreen() {
        // With a grant withheld, the screen sends all three permission flags and leaves
        // MP_PermissionActivity to hide the rows already granted.
        grant(false, true, true);
        VEMainActivityNew activity = start();
        Intent permission = nextActivity();
        assertEquals(MP_PermissionActivity.class.getName(), permission.getComponent().getClassName());
        assertTrue(permission.getBooleanExtra("usage", false));
        assertTrue(permission.getBooleanExtra("system", false));
        assertTrue(permission.getBooleanExtra("notification", false));
        assertEquals(activity.getString(R.string.mp_setsumei6), permission.getStringExtra("usage_desc"));
        // class_name points back at the main screen, so it reopens once the grants are in.
        assertEquals(VEMainActivityNew.class.getName(), permission.getStringExtra("class_name"));
        assertTrue(activity.isFinishing());
        // The screen stops before binding its views or marking the first start done.
        assertNull(activity.selectedAppText);
        assertFalse(prefs().contains("syokaikidou_kanryou"));
    }

    @Test
    public void perAppRowTurnsModeOnAndOff() {
        VEMainActivityNew activity = start();
        // Drains the services launched by the start itself.
        started();
        activity.findViewById(R.id.ripple2).performClick();
        assertTrue(prefs().getBoolean("app_betsu", false));
        assertTrue(activity.appBetsuSwitch.isChecked());
        // Turning the mode on starts ChangeBrightnessService, NotifiService and WidgetService2 at
        // once, and DetectService only after 100 ms.
        assertEquals(Arrays.asList("ChangeBrightnessService", "NotifiService", "WidgetService2"), started());
        idle(100);
        assertEquals(Arrays.asList("DetectService"), started());

        // With a level applied, turning the mode off has something to restore, so
        // RestoreBrightnessService runs and both watchers stop.
        prefs().edit().putBoolean("enhance_dousatyuu", true).commit();
        activity.findViewById(R.id.ripple2).performClick();
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertFalse(activity.appBetsuSwitch.isChecked());
        assertEquals(Arrays.asList("RestoreBrightnessService", "WidgetService2"), started());
        assertEquals(Arrays.asList("NotifiService", "DetectService"), stopped());
    }

    @Test
    public void selectedAppsRowOpensTheListAndCountsSelectedApps() throws Exception {
        install("com.example.home", "Home", true);
        install("com.example.video", "Video", false);
        install("com.example.video", "Video", false); // a second launcher activity of the same app
        install("com.example.mail", "Mail", false);
        // Two apps have a nonzero strength (3 and 1), so the count is 2; mail at 0 is not counted.
        prefs().edit().putInt("com.example.home", 3).putInt("com.example.video", 1).putInt("com.example.mail", 0).commit();
        VEMainActivityNew activity = start();
        // The count arrives after start returns, so the test waits for the text to change.
        waitFor(() -> text(activity, R.id.selected_app_text).startsWith("2"));
        assertEquals("2 apps selected", text(activity, R.id.selected_app_text));
        assertEquals(2, prefs().getInt("selected_app", 0));

        // Drains the helper window launch, so the next captured activity is the list.
        nextActivity();
        activity.findViewById(R.id.ripple3).performClick();
        idle(0);
        assertEquals(AppListActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /** Opens a row's single-choice dialog and taps the item at position, or Close with -1. */
    private AlertDialog choose(VEMainActivityNew activity, int row, int position) {
        activity.findViewById(row).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (position < 0) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } else {
            // Tapping a row is enough: the dialog stores the choice and closes by itself.
            shadowOf(dialog).clickOnItem(position);
        }
        idle(0);
        return dialog;
    }

    @Test
    public void notificationPatternDialogStoresTheChoice() {
        prefs().edit().putBoolean("app_betsu", true).putInt("notifi_pattern", 2).commit();
        VEMainActivityNew activity = start();
        started();

        activity.findViewById(R.id.ripple8).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The checked row is the stored pattern minus one: pattern 2 sits at position 1.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        assertEquals(3, dialog.getListView().getCount());
        // Close keeps the stored value and starts nothing.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(2, prefs().getInt("notifi_pattern", 0));
        assertTrue(started().isEmpty());

        // Position 2 is pattern 3, which turns the notification off, so NotifiService is stopped.
        assertFalse(choose(activity, R.id.ripple8, 2).isShowing());
        assertEquals(3, prefs().getInt("notifi_pattern", 0));
        assertEquals(activity.getString(R.string.te64), text(activity, R.id.notification_text));
        assertEquals(Arrays.asList("NotifiService"), stopped());

        // Pattern 1 brings the notification up straight away.
        choose(activity, R.id.ripple8, 0);
        assertEquals(1, prefs().getInt("notifi_pattern", 0));
        assertEquals(Arrays.asList("NotifiService"), started());

        choose(activity, R.id.ripple8, 1);
        assertEquals(2, prefs().getInt("notifi_pattern", 0));
        assertTrue("pattern 2 waits for an enhancement", started().isEmpty());
    }

    @Test
    public void priorityDialogStoresTheChoiceAndRestartsTheNotification() {
        prefs().edit().putBoolean("app_betsu", true).commit();
        VEMainActivityNew activity = start();
        started();

        activity.findViewById(R.id.ripple6).performClick();
        idle(0);
        // The default priority 5 is checked at position 4.
        assertEquals(4, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        ShadowAlertDialog.getLatestDialog().dismiss();

        // Position 1 stores priority 2 and starts NotifiService again so the new priority shows.
        choose(activity, R.id.ripple6, 1);
        assertEquals(2, prefs().getInt("priority", 0));
        assertEquals(activity.getString(R.string.te67), text(activity, R.id.priority_text));
        assertEquals(Arrays.asList("NotifiService"), started());

        prefs().edit().putInt("notifi_pattern", 3).commit();
        // Under pattern 3 there is no notification, so a priority change starts nothing.
        choose(activity, R.id.ripple6, 0);
        assertEquals(1, prefs().getInt("priority", 0));
        assertTrue(started().isEmpty());

        // Close leaves priority 1 in place.
        choose(activity, R.id.ripple6, -1);
        assertEquals(1, prefs().getInt("priority", 0));
    }

    @Test
    public void relativeAndToastRowsFlipTheirSwitches() {
        VEMainActivityNew activity = start();
        // Relative mode starts on, so the first tap turns it off; toast messages start off.
        activity.findViewById(R.id.ripple7).performClick();
        assertFalse(prefs().getBoolean("relative", true));
        assertFalse(activity.relativeSwitch.isChecked());
        activity.findViewById(R.id.ripple7).performClick();
        assertTrue(prefs().getBoolean("relative", false));
        assertTrue(activity.relativeSwitch.isChecked());

        activity.findViewById(R.id.ripple9).performClick();
        assertTrue(prefs().getBoolean("toast_message", false));
        assertTrue(activity.toastSwitch.isChecked());
        activity.findViewById(R.id.ripple9).performClick();
        assertFalse(prefs().getBoolean("toast_message", true));
        assertFalse(activity.toastSwitch.isChecked());
    }

    @Test
    public void explanationRowsOpenTheirDialogs() {
        VEMainActivityNew activity = start();
        // Each entry pairs a row id with its expected title and message.
        int[][] rows = {{R.id.ripple4, R.string.te500, R.string.auto_save_text},
                {R.id.ripple11, R.string.te0005, R.string.quick_panel_text},
                {R.id.ripple12, R.string.te0004, R.string.widget_text}};
        for (int[] row : rows) {
            activity.findViewById(row[0]).performClick();
            idle(0);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The title is a custom view, so it is read from that view rather than from the dialog
            // title.
            TextView title = (TextView) shadowOf(dialog).getCustomTitleView();
            assertEquals(activity.getString(row[1]), title.getText().toString());
            assertEquals(activity.getString(row[2]), ((TextView) shadowOf(dialog).getView()).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void menuOpensPolicyStoreAndShare() {
        VEMainActivityNew activity = start();
        // Drains the helper window launch left by start.
        nextActivity();
        // Exactly these three menu items are shown, in this order.
        assertEquals(Arrays.asList(R.id.action_policy, R.id.action_hdm, R.id.action_share), shownMenuItems(activity));
        shadowOf(activity).clickMenuItem(R.id.action_policy);
        Intent policy = nextActivity();
        assertEquals(PrivacyActivityNew.class.getName(), policy.getComponent().getClassName());
        PrivacyActivityNew privacy = Robolectric.buildActivity(PrivacyActivityNew.class, policy).setup().get();
        // The policy screen loads its page into a WebView, and its back arrow finishes it.
        assertEquals("https://vendor.example/privacy/", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
        privacy.findViewById(R.id.arrow_back).performClick();
        idle(0);
        assertTrue(privacy.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_hdm);
        // The store menu item opens a store search by publisher.
        assertEquals("market://search?q=pub:Sample Apps Studio", nextActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share wraps an ACTION_SEND intent in a chooser that carries the app name and its store
        // link.
        Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Video Enhancer\nhttps://play.google.com/store/apps/details?id=jp.gartenia.android.videoenhancerpro",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reviewFlowRunsOnceThirtyMinutesAfterFirstStart() {
        // At 29 minutes after reviewtime2 it is too early; at 31 minutes reviewzumi_new is set,
        // placing the threshold at the 30 minutes the test name gives.
        prefs().edit().putLong("reviewtime2", now() - 29 * 60 * 1000).commit();
        start();
        assertFalse(prefs().getBoolean("reviewzumi_new", false));

        prefs().edit().putLong("reviewtime2", now() - 31 * 60 * 1000).commit();
        start();
        assertTrue(prefs().getBoolean("reviewzumi_new", false));
    }

    @Test
    public void appListShowsAppsAndCyclesTheirStrength() throws Exception {
        install("com.example.home", "Home", true);
        install("com.example.alpha", "Alpha", false);
        install("com.example.video", "Video", false);
        install("com.example.video", "Video", false); // a second launcher activity of the same app
        // Only Video has a nonzero strength, so it leads the list and is counted as the one
        // selected app.
        prefs().edit().putInt("com.example.video", 2).commit();
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
        AppListActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.listView);
        // The adapter is set only once loading ends, so its presence marks the list as ready.
        waitFor(() -> list.getAdapter() != null);

        List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(activity.appList.get(i).label);
        }
        assertEquals("Video", labels.get(0));
        // Two launcher entries for one package still produce a single row.
        assertEquals(1, java.util.Collections.frequency(labels, "Video"));
        assertTrue(labels.containsAll(Arrays.asList("Home", "Alpha")));
        assertEquals(1, prefs().getInt("selected_app", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());

        int alpha = labels.indexOf("Alpha");
        String[] texts = {activity.getString(R.string.enhance_strength1), activity.getString(R.string.enhance_strength2),
                activity.getString(R.string.enhance_strength3), ""};
        // Expected counts after each tap: Alpha joins the selected apps at strength 1 and leaves
        // on returning to 0, while Video stays counted throughout.
        int[] selected = {2, 2, 2, 1};
        // Each tap on set moves the strength 0 → 1 → 2 → 3 → 0, stores it under the package name,
        // and updates the row's label, which is blank at 0.
        for (int step = 0; step < 4; step++) {
            View row = list.getAdapter().getView(alpha, null, list);
            row.findViewById(R.id.set).performClick();
            assertEquals((step + 1) % 4, prefs().getInt("com.example.alpha", -1));
            assertEquals(selected[step], prefs().getInt("selected_app", 0));
            View redrawn = list.getAdapter().getView(alpha, null, list);
            assertEquals(texts[step], ((TextView) redrawn.findViewById(R.id.enhance_text)).getText().toString());
        }

        activity.findViewById(R.id.back_img).performClick();
        assertTrue(activity.isFinishing());

        AppListActivity second = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // The close-system-dialogs broadcast also finishes the list screen.
        app().sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        idle(0);
        assertTrue(second.isFinishing());
    }
}
