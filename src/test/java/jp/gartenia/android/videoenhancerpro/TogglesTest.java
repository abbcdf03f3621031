/*
 * Tests the ways of switching app_betsu from outside the main screen: the home-screen widget, the
 * Quick Settings tile, the launcher shortcut, the boot and update receivers, and the helper
 * service's notification. It also tests the permission screen and the service that reopens the app
 * once grants arrive. Each test checks the flag, the latest toast, and the services started and
 * stopped. DetectService starts about 100 ms after the others, so idle(100) separates it from the
 * immediate starts. setUp clears the helper window and grants everything first.
 */
package jp.gartenia.android.videoenhancerpro;

import static jp.gartenia.android.videoenhancerpro.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;

/** The widget, Quick Settings tile, shortcut, receivers and the permission flow. */
@RunWith(RobolectricTestRunner.class)
public class TogglesTest {

    @Before
    public void setUp() {
        MainEmptyActivity.instance = null;
        grantAll();
    }

    private static int widgetImage(View widget) {
        // Reads the resource id the widget's drawable was created from, so the assertions can
        // compare it with R.mipmap ids.
        return shadowOf(((ImageView) widget.findViewById(R.id.ImageViewId)).getDrawable()).getCreatedFromResId();
    }

    /** The home screen's part: an update for the provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        /**
         * Sends an update addressed to a provider to the per-id overload, so every widget of that
         * provider is rendered with the new views and getViewFor shows them.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = ShadowWidgetHost.class)
    public void widgetShowsAndTogglesPerAppMode() {
        // Starts with the flag off, so the first render shows the off image.
        prefs().edit().putBoolean("app_betsu", false).commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // Creating the widget makes the provider start WidgetService2. Robolectric only records
        // that start, so the test runs the service by hand.
        int widgetId = shadowOf(manager).createWidget(WidgetProvider2.class, R.layout.main2);
        Intent update = shadowOf(app()).getNextStartedService();
        assertEquals(WidgetService2.class.getName(), update.getComponent().getClassName());
        run(WidgetService2.class, update);
        assertEquals(R.mipmap.widget_app_off, widgetImage(shadowOf(manager).getViewFor(widgetId)));

        // A click on the widget queues WidgetService2 with touchAction.
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widgetview).performClick();
        Intent tap = shadowOf(app()).getNextStartedService();
        assertEquals(WidgetService2.class.getName(), tap.getComponent().getClassName());
        assertEquals(WidgetService2.touchAction, tap.getAction());

        // The first tap turns the flag on, shows the on image, shows the te200001 toast and stops
        // the service itself. DetectService follows after the delay.
        WidgetService2 service = run(WidgetService2.class, tap);
        assertTrue(prefs().getBoolean("app_betsu", false));
        assertEquals(R.mipmap.widget_app_on, widgetImage(shadowOf(manager).getViewFor(widgetId)));
        assertEquals(app().getString(R.string.te200001), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Arrays.asList("ChangeBrightnessService", "NotifiService"), started());
        idle(100);
        assertEquals(Arrays.asList("DetectService"), started());

        // A second tap turns the flag off and stops the helper service, NotifiService and
        // DetectService.
        run(WidgetService2.class, tap);
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertEquals(R.mipmap.widget_app_off, widgetImage(shadowOf(manager).getViewFor(widgetId)));
        assertEquals(Arrays.asList("MainEmptyService", "NotifiService", "DetectService"), stopped());

        // Without usage access a tap leaves the flag off and shows the te200000 toast.
        grant(false, true, true);
        run(WidgetService2.class, tap);
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertEquals(app().getString(R.string.te200000), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tileShowsAndTogglesPerAppMode() {
        // With app_betsu and enhance_dousatyuu both true, the tile shows as active.
        prefs().edit().putBoolean("app_betsu", true).putBoolean("enhance_dousatyuu", true).commit();
        QuickSettingTileService2 tile = Robolectric.buildService(QuickSettingTileService2.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

        // Turning off with enhance_dousatyuu set starts RestoreBrightnessService, and
        // WidgetService2 is started to refresh the widget.
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertEquals(Arrays.asList("RestoreBrightnessService", "WidgetService2"), started());
        assertEquals(Arrays.asList("NotifiService", "DetectService"), stopped());

        // With main_hyoujityuu set, turning on also opens VEMainActivityNew.
        prefs().edit().putBoolean("main_hyoujityuu", true).putBoolean("enhance_dousatyuu", false).commit();
        tile.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        assertEquals(Arrays.asList("ChangeBrightnessService", "NotifiService", "WidgetService2"), started());
        assertEquals(Arrays.asList("VEMainActivityNew"), startedActivities());
        idle(100);
        assertEquals(Arrays.asList("DetectService"), started());

        grant(false, true, true);
        // The first click turns the active tile off. The second click tries to turn it on, fails
        // without usage access, and the tile ends inactive with the te200000 toast.
        tile.onClick();
        tile.onClick();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals(app().getString(R.string.te200000), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortcutReturnsItselfAndTogglesPerAppMode() {
        // For ACTION_CREATE_SHORTCUT, App_short returns a shortcut named te54 whose intent points
        // back to App_short, then finishes. The same start turns the flag off and stops the
        // services.
        App_short shortcut = Robolectric.buildActivity(App_short.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
        Intent result = shadowOf(shortcut).getResultIntent();
        assertEquals(app().getString(R.string.te54), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent back = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(App_short.class.getName(), back.getComponent().getClassName());
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app().getResources().getResourceName(R.mipmap.ic_launcher_app), icon.resourceName);
        assertTrue(shortcut.isFinishing());
        assertFalse(prefs().getBoolean("app_betsu", true));
        assertEquals(Arrays.asList("NotifiService", "DetectService"), stopped());
        assertEquals(Arrays.asList("WidgetService2"), started());

        // Launching with the returned intent turns the flag on and starts the same services as the
        // widget does.
        Robolectric.buildActivity(App_short.class, back).create();
        assertTrue(prefs().getBoolean("app_betsu", false));
        assertEquals(app().getString(R.string.te200001), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("ChangeBrightnessService", "NotifiService", "WidgetService2"), started());
        idle(100);
        assertEquals(Arrays.asList("DetectService"), started());
    }

    /** Delivers the broadcast as Android does: to each receiver whose manifest filter takes it. */
    private static void broadcast(String action) throws Exception {
        Intent intent = new Intent(action);
        for (ResolveInfo receiver : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app(), intent);
        }
    }

    @Test
    public void bootAndUpdateStartTheHelperServiceOnceSetUp() throws Exception {
        // Before syokaikidou_kanryou is set, a boot starts nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue("not set up yet", started().isEmpty());

        prefs().edit().putBoolean("syokaikidou_kanryou", true).commit();
        // Both boot and package replacement start MainEmptyService with from_update set.
        for (String action : Arrays.asList(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            broadcast(action);
            Intent start = shadowOf(app()).getNextStartedService();
            assertEquals(MainEmptyService.class.getName(), start.getComponent().getClassName());
            assertTrue(start.getBooleanExtra("from_update", false));
        }

        // A boot passed straight to UpdateBroadcastReceiver, and a boot with app_betsu off, start
        // no service; started() would show any start from either.
        new UpdateBroadcastReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        prefs().edit().putBoolean("app_betsu", false).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(started().isEmpty());
    }

    @Test
    public void tappingTheHelperNotificationAfterBootTurnsPerAppModeBackOn() throws Exception {
        prefs().edit().putBoolean("syokaikidou_kanryou", true).putBoolean("app_betsu", true).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Running the helper service clears app_betsu.
        MainEmptyService service = run(MainEmptyService.class, shadowOf(app()).getNextStartedService());
        assertFalse(prefs().getBoolean("app_betsu", true));

        // The foreground notification's tap opens MainEmptyActivity. Creating it sets the flag
        // again and stops the helper service. The other services start 100 ms later and
        // DetectService 100 ms after that.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent tap = nextActivity();
        assertEquals(MainEmptyActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainEmptyActivity.class, tap).create();
        assertTrue(prefs().getBoolean("app_betsu", false));
        assertEquals(Arrays.asList("MainEmptyService"), stopped());
        idle(100);
        assertEquals(Arrays.asList("ChangeBrightnessService", "NotifiService", "WidgetService2"), started());
        idle(100);
        assertEquals(Arrays.asList("DetectService"), started());
    }

    @Test
    public void permissionScreenSendsToEachSystemPageAndOpensTheAppOnceGranted() {
        // Nothing is granted, so all three rows show the descriptions passed as extras.
        grant(false, false, false);
        Intent request = new Intent(app(), MP_PermissionActivity.class).putExtra("usage", true).putExtra("usage_desc", "U")
                .putExtra("system", true).putExtra("system_desc", "S").putExtra("notification", true)
                .putExtra("notification_desc", "N").putExtra("class_name", VEMainActivityNew.class.getName());
        ActivityController<MP_PermissionActivity> controller = Robolectric.buildActivity(MP_PermissionActivity.class, request).setup();
        MP_PermissionActivity screen = controller.get();
        assertEquals("U", ((TextView) screen.findViewById(R.id.mp_usage_desc)).getText().toString());
        assertEquals("S", ((TextView) screen.findViewById(R.id.mp_system_desc)).getText().toString());
        assertEquals("N", ((TextView) screen.findViewById(R.id.mp_notification_desc)).getText().toString());

        // Each button opens its system settings page and starts a service with the matching extra.
        // The notification button requests the runtime permission instead.
        screen.findViewById(R.id.mp_usage_button).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextActivity().getAction());
        assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("usage", false));
        screen.findViewById(R.id.mp_system_button).performClick();
        Intent system = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, system.getAction());
        assertEquals(Uri.parse("package:" + app().getPackageName()), system.getData());
        assertTrue(shadowOf(app()).getNextStartedService().getBooleanExtra("system", false));
        screen.findViewById(R.id.mp_notification_button).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        grant(true, false, false);
        // Pausing and resuming makes the screen check the grants again. Granted rows are hidden,
        // and the screen opens the class in class_name and finishes only once all three are
        // granted.
        controller.pause().resume();
        assertEquals(View.GONE, screen.findViewById(R.id.mp_usage_row).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mp_system_row).getVisibility());
        assertFalse(screen.isFinishing());

        grantAll();
        controller.pause().resume();
        assertEquals(VEMainActivityNew.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void autobackServiceReopensTheAppOnceGranted() throws Exception {
        // The same flow is run for usage access and for write-settings.
        for (String permission : Arrays.asList("usage", "system")) {
            grant(false, false, true);
            // Asked twice before granting: the second request's polling replaces the first's.
            PermissionAutobackService service = Robolectric.buildService(PermissionAutobackService.class,
                    new Intent().putExtra(permission, true)).create().startCommand(0, 1).startCommand(0, 2).get();
            // After 800 ms without a grant, polling has opened nothing.
            Thread.sleep(800);
            idle(0);
            assertNull(nextActivity());
            grantAll();
            // pollTimer becomes null once polling ends. The app is opened exactly once despite two
            // requests, the service stops itself, and no later start follows.
            waitFor(() -> service.pollTimer == null);
            assertEquals(Arrays.asList("VEMainActivityNew"), startedActivities());
            assertTrue(shadowOf(service).isStoppedBySelf());
            Thread.sleep(800);
            idle(0);
            assertNull(nextActivity());
        }
    }
}
