/*
 * Checks three grants: usage access through AppOpsManager, writing system settings through
 * Settings.System.canWrite, and posting notifications through the runtime permission.
 * needsPermissionRequest combines them so that a grant counts only when it was asked for.
 * MP_PermissionActivity uses the same single checks to pick which rows to show.
 */
package permission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Tells whether any of the permissions a screen asks for is still missing.
 */
public class PermissionUtils {

    /**
     * The second flag asks for usage access, the third for writing system settings and the last
     * for posting notifications (API 33 and later); the other flags name no check.
     */
    public static boolean needsPermissionRequest(Context context, boolean flag1, boolean usage,
            boolean system, boolean flag4, boolean flag5, boolean flag6, boolean flag7,
            boolean flag8, String extra, boolean notification) {
        // The checks short-circuit: a false flag skips its check, so all flags false gives false.
        return (usage && !hasUsageAccess(context))
                || (system && !Settings.System.canWrite(context))
                || (notification && !hasNotificationPermission(context));
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // checkOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts, so
        // MODE_DEFAULT reads as not granted.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasNotificationPermission(Context context) {
        // Below API 33 posting notifications needs no runtime grant, so the check passes there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
