/*
 * Stand-in for android.support.v4.app.ActivityCompat (Android Support Library v4), which no
 * reachable registry serves: the two permission helpers the app calls, handed on to the
 * framework's Activity.
 */
package android.support.v4.app;

import android.app.Activity;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Calls API 23 methods without the library's API level check.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
