/*
 * Helpers that check whether a list of runtime permissions is fully granted and that ask for them
 * through an activity.
 */
package cn.torrozo.mmwatch.crashError.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static boolean checkPermissions(Context context, String[] permissions) {
        boolean result = true;

        for (String permission : permissions) {

            // The loop stops at the first permission that is not granted, so one missing
            // permission makes the result false, and an empty array returns true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                break;
            }
        }

        return result;
    }

    public static void requestPermissions(Activity activity, String[] permissionList, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissionList, requestCode);
    }
}
