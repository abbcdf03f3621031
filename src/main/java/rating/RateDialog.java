/*
 * Builds the rating prompt as an AlertDialog inside a DialogFragment. The fragment's arguments
 * must carry "app_name" for both the title and the message. Choosing rate marks the app as rated
 * in the "app" preferences, which makes ReviewHelper stop asking, and then opens the store page.
 */
package rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.gartenia.android.videoenhancerpro.R;

/**
 * The dialog asking the user to rate the app.
 */
public class RateDialog {

    /**
     * Takes the app's name in the argument "app_name". Rate opens this app's store page and sets
     * "rate_zumi"; later only closes.
     */
    public static class RateDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getArguments() must be set before the fragment is shown. The name fills both the
            // title and the placeholder in rate_message.
            return new AlertDialog.Builder(getActivity(), R.style.MyDialogStyle)
                    .setTitle(getArguments().getString("app_name"))
                    .setMessage(getString(R.string.rate_message, getArguments().getString("app_name")))
                    .setPositiveButton(R.string.rate_now, (dialog, which) -> rate())
                    .setNegativeButton(R.string.rate_later, null)
                    .create();
        }

        private void rate() {
            Context context = getActivity();
            // The flag is written before the store opens, so the app counts as rated even when no
            // store app takes the intent.
            context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS).edit()
                    .putBoolean("rate_zumi", true).apply();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A market: link needs an installed store app. With none, startActivity throws and the
            // catch ends the tap there.
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
