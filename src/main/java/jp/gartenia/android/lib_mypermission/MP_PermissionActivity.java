/*
 * Collects the permissions a caller needs and then hands control on. onCreate reads which
 * permissions were asked for and wires each row's button. onResume also runs when the user returns
 * from a system page or from the permission dialog. It rechecks through PermissionUtils and either
 * hides the rows already granted or, once none is missing, starts the class named in "class_name"
 * and finishes. Usage access and write-settings are granted on system pages; notifications use the
 * runtime dialog.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import jp.gartenia.android.videoenhancerpro.PermissionAutobackService;
import jp.gartenia.android.videoenhancerpro.R;

import permission.PermissionUtils;

/**
 * Asks for the permissions named in the extras ("usage", "system", "notification"), each shown
 * with its description ("usage_desc", ...) and a button to the system page that grants it. Once
 * nothing is missing it opens "class_name" and finishes.
 */
public class MP_PermissionActivity extends Activity {

    public boolean usage;
    public boolean system;
    public boolean notification;
    public String className;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mp_permission_activity);
        Intent intent = getIntent();
        usage = intent.getBooleanExtra("usage", false);
        system = intent.getBooleanExtra("system", false);
        notification = intent.getBooleanExtra("notification", false);
        // Required: onResume starts this class by name once nothing is missing.
        className = intent.getStringExtra("class_name");
        ((TextView) findViewById(R.id.mp_usage_desc)).setText(intent.getStringExtra("usage_desc"));
        ((TextView) findViewById(R.id.mp_system_desc)).setText(intent.getStringExtra("system_desc"));
        ((TextView) findViewById(R.id.mp_notification_desc)).setText(intent.getStringExtra("notification_desc"));
        findViewById(R.id.mp_usage_button).setOnClickListener(v -> openSystemPage(
                new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), "usage"));
        findViewById(R.id.mp_system_button).setOnClickListener(v -> openSystemPage(
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), "system"));
        // No result callback is needed, because the dialog pauses this screen and the onResume
        // that follows rechecks the grant.
        findViewById(R.id.mp_notification_button).setOnClickListener(
                v -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the same flags the extras gave. With all of them false, the screen goes straight
        // on to class_name without showing a row.
        if (!PermissionUtils.needsPermissionRequest(this, false, usage, system, false, false, false, false, false, "", notification)) {
            Intent intent = new Intent().setClassName(this, className);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Finishing right after the start keeps this screen off the back stack.
            finish();
            return;
        }
        // A row shows only when it was asked for and is still missing, so a grant made on a system
        // page hides its row on return.
        showRow(R.id.mp_usage_row, usage && !PermissionUtils.hasUsageAccess(this));
        showRow(R.id.mp_system_row, system && !Settings.System.canWrite(this));
        showRow(R.id.mp_notification_row, notification && !PermissionUtils.hasNotificationPermission(this));
    }

    private void showRow(int rowId, boolean missing) {
        findViewById(rowId).setVisibility(missing ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the system page and starts PermissionAutobackService, which brings the user back once
     * the permission is granted.
     */
    private void openSystemPage(Intent page, String permission) {
        page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(page);
        // The service receives only the key of the permission being granted ("usage" or "system"),
        // set to true.
        startService(new Intent(this, PermissionAutobackService.class).putExtra(permission, true));
    }
}
