/*
 * Works on four values in the "app" preferences. rate_zumi stops all prompts.
 * rate_start_flag_count counts starts since the last showing. rate_time holds when the dialog was
 * last shown, and rate_request_count counts showings.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides when MainActivity shows its notice dialog, from the "rate_*" values it seeds: not once
 * the app is rated, else on every START_COUNT-th start once INTERVAL_MS has passed since the last
 * showing.
 */
public class ReviewHelper {

    public static final int START_COUNT = 5;
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000. The L keeps the product a
     * long.
     */
    public static final long INTERVAL_MS = 3L * 24 * 60 * 60 * 1000;

    /**
     * Counts this start and tells whether the dialog is due; a showing starts the count and the
     * interval again.
     */
    public static boolean shouldShowDialog(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        if (prefs.getBoolean("rate_zumi", false)) {
            return false;
        }
        long now = System.currentTimeMillis();
        int starts = prefs.getInt("rate_start_flag_count", 0) + 1;
        // While rate_time is absent the elapsed time reads 0, so nothing is due until rate_time is
        // stored. Example: a stored count of 4 with the last showing 4 days ago gives starts 5 and
        // due. A stored count of 2 is not due and is saved as 3.
        boolean due = starts >= START_COUNT && now - prefs.getLong("rate_time", now) >= INTERVAL_MS;
        SharedPreferences.Editor editor = prefs.edit();
        if (due) {
            editor.putInt("rate_start_flag_count", 0);
            editor.putLong("rate_time", now);
            editor.putInt("rate_request_count", prefs.getInt("rate_request_count", 0) + 1);
        } else {
            editor.putInt("rate_start_flag_count", starts);
        }
        editor.apply();
        return due;
    }
}
