/*
 * Starts WidgetService2 as a foreground service whenever the system asks for a widget update. The
 * provider draws nothing itself and ignores the widget ids, leaving all of them to the service.
 */
package jp.gartenia.android.videoenhancerpro;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The home-screen widget. WidgetService2 draws it and handles its taps.
 */
public class WidgetProvider2 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // WidgetService2 goes to the foreground first thing, so it may be started from here.
        context.startForegroundService(new Intent(context, WidgetService2.class));
    }
}
