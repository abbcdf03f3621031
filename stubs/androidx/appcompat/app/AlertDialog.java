// Stand-in for androidx.appcompat.app.AlertDialog (shrunk member names), which is not served here:
// hands on to the platform android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    final android.app.AlertDialog platform;

    AlertDialog(android.app.AlertDialog platform) {
        this.platform = platform;
    }

    public void show() {
        platform.show();
    }

    public static class Builder {

        final android.app.AlertDialog.Builder platform;

        public Builder(Context context, int themeResId) {
            platform = new android.app.AlertDialog.Builder(context, themeResId);
        }

        /** Title. */
        public Builder k(CharSequence title) {
            platform.setTitle(title);
            return this;
        }

        /** Content view. */
        public Builder l(View view) {
            platform.setView(view);
            return this;
        }

        /** Cancelable. */
        public Builder d(boolean cancelable) {
            platform.setCancelable(cancelable);
            return this;
        }

        /** Custom title view. */
        public Builder d(View customTitle) {
            platform.setCustomTitle(customTitle);
            return this;
        }

        /** Negative button. */
        public Builder g(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setNegativeButton(text, listener);
            return this;
        }

        /** Negative button. */
        public Builder f(CharSequence text, DialogInterface.OnClickListener listener) {
            return g(text, listener);
        }

        /** Positive button. */
        public Builder i(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setPositiveButton(text, listener);
            return this;
        }

        /** Positive button. */
        public Builder h(CharSequence text, DialogInterface.OnClickListener listener) {
            return i(text, listener);
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            platform.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            return new AlertDialog(platform.create());
        }

        /** Creates and shows the dialog. */
        public AlertDialog m() {
            AlertDialog dialog = a();
            dialog.show();
            return dialog;
        }
    }
}
