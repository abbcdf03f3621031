/*
 * Drives the brightness services under Robolectric against a faked front app. Each level is
 * checked in both places it lands: the system setting and the helper window's screenBrightness.
 * Tests start from the state set in setUp, push usage events to pick the front app and run a
 * service. They then wait or idle the main looper before asserting, because the services act on
 * timers and delayed retries. The notification tests inflate the remote views to read texts and
 * colours and to click buttons.
 */
package jp.gartenia.android.videoenhancerpro;

import static jp.gartenia.android.videoenhancerpro.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import common.BrightnessHelper;

/** The brightness engine, the status notification and the helpers. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    /**
     * The device's maximum brightness, so that expected levels scale the way the services scale
     * them.
     */
    private int max;

    @Before
    public void setUp() {
        // Cleared so no helper window survives from an earlier test; the retry test depends on it
        // being absent.
        MainEmptyActivity.instance = null;
        grantAll();
        max = BrightnessHelper.getMaxBrightness(app());
        // Per-app mode on, com.example.a at strength 2, com.example.b at 0, relative mode off.
        // commit rather than apply makes the values visible before any service runs.
        prefs().edit().putBoolean("app_betsu", true).putInt("com.example.a", 2).putInt("com.example.b", 0)
                .putBoolean("relative", false).commit();
        // Starting at 100 in automatic mode lets each test tell an applied level from the restored
        // original and see the mode go to manual and back.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    private static void toFront(String packageName) {
        // Adds an ACTIVITY_RESUMED event at the current time, making the package the newest
        // resumed app in the usage stats.
        shadowOf(app().getSystemService(UsageStatsManager.class)).addEvent(packageName, now(), UsageEvents.Event.ACTIVITY_RESUMED);
    }

    private static int setting(String name) {
        return Settings.System.getInt(app().getContentResolver(), name, -1);
    }

    /** The level the helper window and the system setting both carry. */
    private void assertBrightness(int level, MainEmptyActivity window) {
        assertEquals(level, setting(Settings.System.SCREEN_BRIGHTNESS));
        // The window holds a fraction of the maximum: with a max of 255, level 100 is about 0.392.
        assertEquals(level / (float) max, window.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void detectServiceAppliesAndRestoresAsAppsComeToTheFront() throws Exception {
        MainEmptyActivity window = helperWindow();
        toFront("com.example.a");
        ServiceController<DetectService> controller = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        DetectService service = controller.get();
        // The service goes foreground under id 111111 on the shared channel, and that channel is
        // registered with the notification manager.
        assertEquals(111111, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(BrightnessHelper.CHANNEL_ID, shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(BrightnessHelper.CHANNEL_ID));

        waitFor(() -> prefs().getBoolean("enhance_dousatyuu", false));
        // In absolute mode strength 2 is 78% of the maximum: with a max of 255 that is (int) 198.9
        // = 198.
        assertBrightness((int) (max * 0.78), window);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        // The original level is saved before the change, so switching to another app can bring it
        // back.
        assertEquals(100, prefs().getInt("previous_brightness", 0));
        assertEquals("com.example.a", prefs().getString("current_package_name", null));

        // The sleep makes the next event's time later than the last one, so it counts as the
        // newest.
        Thread.sleep(5);
        toFront("com.example.b");
        waitFor(() -> !prefs().getBoolean("enhance_dousatyuu", true));
        // com.example.b has strength 0, so bringing it forward restores both 100 and automatic
        // mode.
        assertBrightness(100, window);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));

        prefs().edit().putBoolean("relative", true).commit();
        Thread.sleep(5);
        toFront("com.example.a");
        waitFor(() -> prefs().getBoolean("enhance_dousatyuu", false));
        // Relative mode closes half the gap between the original and the maximum: 100 + (255 −
        // 100) / 2 = 177 with a max of 255.
        assertBrightness(100 + (max - 100) / 2, window);

        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        // Screen off drops the polling timer and screen on creates a new one; destroying the
        // service drops it for good.
        assertNull(service.timer);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(0);
        assertNotNull(service.timer);
        controller.destroy();
        assertNull(service.timer);
    }

    @Test
    public void detectServiceDoesNothingWhilePerAppModeIsOff() throws Exception {
        prefs().edit().putBoolean("app_betsu", false).commit();
        helperWindow();
        toFront("com.example.a");
        ServiceController<DetectService> controller = Robolectric.buildService(DetectService.class).create().startCommand(0, 1);
        // Leaves the service time to act before checking that, with per-app mode off, it applied
        // nothing.
        Thread.sleep(800);
        idle(0);
        controller.destroy();
        assertFalse(prefs().getBoolean("enhance_dousatyuu", false));
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void changeServiceAppliesTheLevelOnceAndStops() {
        prefs().edit().putInt("com.example.a", 3).commit();
        MainEmptyActivity window = helperWindow();
        toFront("com.example.a");
        ChangeBrightnessService service = run(ChangeBrightnessService.class, null);
        // Strength 3 is the full maximum.
        assertBrightness(max, window);
        assertTrue(prefs().getBoolean("enhance_dousatyuu", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The one-shot service stops itself, and NotifiService is the only service it started.
        assertEquals(Arrays.asList("NotifiService"), started());
    }

    @Test
    public void restoreServicePutsBackTheSavedBrightness() {
        // enhance_dousatyuu true marks a level as applied, so there is something to restore. Mode
        // 0 is SCREEN_BRIGHTNESS_MODE_MANUAL, which is why the mode ends up manual.
        prefs().edit().putInt("previous_brightness", 120).putInt("previous_brightness_mode", 0)
                .putBoolean("enhance_dousatyuu", true).commit();
        MainEmptyActivity window = helperWindow();
        RestoreBrightnessService service = run(RestoreBrightnessService.class, null);
        assertBrightness(120, window);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertFalse(prefs().getBoolean("enhance_dousatyuu", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void servicesWithoutTheHelperWindowOpenItAndRetry() {
        for (Class<? extends Service> service : Arrays.asList(ChangeBrightnessService.class, RestoreBrightnessService.class,
                NotifiSwitchService.class)) {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(service, new Intent().putExtra("enhance_strength", 2)).create().startCommand(0, 1);
            // With MainEmptyActivity.instance null, the service's first act is to launch the
            // helper window and nothing else.
            assertEquals(Arrays.asList("MainEmptyActivity"), startedActivities());
            // Advancing 100 ms fires the delayed re-send of the service's own intent.
            idle(100);
            Intent retry = shadowOf(app()).getNextStartedService();
            assertEquals(service.getName(), retry.getComponent().getClassName());

            // The helper never comes up: the retries end and the service stops.
            for (int i = 2; retry != null && i < 100; i++) {
                controller.withIntent(retry).startCommand(0, i);
                idle(100);
                retry = shadowOf(app()).getNextStartedService();
            }
            assertNull(retry);
            assertTrue(shadowOf(controller.get()).isStoppedBySelf());
            // Drains the activities launched during the retries, so the next service's first check
            // sees only its own launch.
            startedActivities();
        }
        // Without the window, none of the three services changed the setting.
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void notificationShowsStateAndButtons() {
        helperWindow();
        prefs().edit().putInt("priority", 1).putString("current_package_name", "com.example.a")
                .putBoolean("enhance_dousatyuu", true).commit();
        NotifiService service = run(NotifiService.class, null);
        assertEquals(777222, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // With priority 1 and a level applied the notification uses channel _02; the later case,
        // priority 5 with nothing applied, uses _01.
        assertEquals("ve_my_channel_id_02", notification.getChannelId());
        assertEquals(R.layout.ve_notification_layout2_sdk31, notification.contentView.getLayoutId());

        // Applying the RemoteViews to a real parent lets the test read texts and click buttons as
        // the user would.
        View view = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals(app().getString(R.string.te127), ((TextView) view.findViewById(R.id.text0)).getText().toString());
        // com.example.a is at strength 2, so button 2's label carries color32 and button 0 the
        // plain text colour.
        assertEquals(app().getColor(R.color.color32), ((TextView) view.findViewById(R.id.button_text2)).getCurrentTextColor());
        assertEquals(app().getColor(R.color.textColor), ((TextView) view.findViewById(R.id.button_text0)).getCurrentTextColor());

        view.findViewById(R.id.button3).performClick();
        Intent button = shadowOf(app()).getNextStartedService();
        assertEquals(NotifiSwitchService.class.getName(), button.getComponent().getClassName());
        // Each strength button starts NotifiSwitchService with its own level as enhance_strength.
        assertEquals(3, button.getIntExtra("enhance_strength", -1));
        view.findViewById(R.id.view3).performClick();
        assertEquals(Arrays.asList("VEMainActivityNew"), startedActivities());

        prefs().edit().putInt("priority", 5).putBoolean("enhance_dousatyuu", false).commit();
        notification = shadowOf(run(NotifiService.class, null)).getLastForegroundNotification();
        assertEquals("ve_my_channel_id_01", notification.getChannelId());
        view = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals(app().getString(R.string.te128), ((TextView) view.findViewById(R.id.text0)).getText().toString());
        // With nothing applied, the highlight moves to button 0.
        assertEquals(app().getColor(R.color.color32), ((TextView) view.findViewById(R.id.button_text0)).getCurrentTextColor());
    }

    @Test
    public void notificationButtonsEnhanceAndRestore() {
        MainEmptyActivity window = helperWindow();
        prefs().edit().putString("current_package_name", "com.example.b").commit();
        NotifiSwitchService service = run(NotifiSwitchService.class, new Intent().putExtra("enhance_strength", 1));
        // Strength 1 is 59% of the maximum: with a max of 255, (int) 150.45 = 150.
        assertBrightness((int) (max * 0.59), window);
        // The chosen strength is also stored under the front app's package, so it becomes that
        // app's own level.
        assertEquals(1, prefs().getInt("com.example.b", 0));
        assertTrue(prefs().getBoolean("enhance_dousatyuu", false));
        assertEquals(100, prefs().getInt("previous_brightness", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("NotifiService"), started());

        prefs().edit().putInt("notifi_pattern", 3).commit();
        run(NotifiSwitchService.class, new Intent().putExtra("enhance_strength", 0));
        assertBrightness(100, window);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(0, prefs().getInt("com.example.b", -1));
        assertFalse(prefs().getBoolean("enhance_dousatyuu", true));
        // Under pattern 3 a restore leaves no notification: nothing is started and NotifiService
        // is stopped.
        assertTrue(started().isEmpty());
        assertEquals(Arrays.asList("NotifiService"), stopped());

        // Lowered from 3 to 1 over an original above the floor: back to the original.
        Settings.System.putInt(app().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
        run(NotifiSwitchService.class, new Intent().putExtra("enhance_strength", 3));
        // Level 3 saves 200 as the original. Level 1 would then be 150 with a max of 255, which is
        // below the saved 200.
        assertBrightness(max, window);
        run(NotifiSwitchService.class, new Intent().putExtra("enhance_strength", 1));
        assertBrightness(200, window);
    }

    @Test
    public void helperActivityOpensTheMainScreen() {
        // main_restart makes the helper window open the main screen and finish at once.
        MainEmptyActivity activity = Robolectric.buildActivity(MainEmptyActivity.class, new Intent().putExtra("main_restart", true)).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("VEMainActivityNew"), startedActivities());
    }

    @Test
    public void helperServiceGoesForegroundAndTurnsPerAppModeOff() {
        MainEmptyService service = run(MainEmptyService.class, new Intent());
        assertEquals(111111, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertEquals(Arrays.asList("WidgetService2"), started());

        // from_update skips starting WidgetService2.
        run(MainEmptyService.class, new Intent().putExtra("from_update", true));
        assertTrue(started().isEmpty());
    }
}
