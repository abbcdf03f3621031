// Stand-in for androidx.appcompat.app.AlertDialog, which is not served here: hands on to the
// platform android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Unlike the AndroidX AlertDialog, which is itself a Dialog, this class is not a Dialog; only
 * show() reaches the wrapped platform dialog.
 */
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

        public Builder setTitle(CharSequence title) {
            platform.setTitle(title);
            return this;
        }

        public Builder setView(View view) {
            platform.setView(view);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            platform.setCancelable(cancelable);
            return this;
        }

        public Builder setCustomTitle(View customTitle) {
            platform.setCustomTitle(customTitle);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setNegativeButton(text, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            platform.setPositiveButton(text, listener);
            return this;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            platform.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }

        public AlertDialog create() {
            return new AlertDialog(platform.create());
        }

        /** Creates and shows the dialog. */
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
