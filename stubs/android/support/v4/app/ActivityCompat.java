/*
 * Stand-in for the support library's ActivityCompat: the members this app calls, handed on to the
 * framework's runtime-permission calls.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= 23 && activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Below 23 no result ever comes back, unlike the library, which calls the activity back with
     * the current grants.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Before Android 6.0 permissions are granted at install time
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
