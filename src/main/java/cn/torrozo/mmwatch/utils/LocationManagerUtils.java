package cn.torrozo.mmwatch.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

import cn.torrozo.mmwatch.crashError.util.PermissionUtil;

public class LocationManagerUtils {
    /**
     * Request code returned in onRequestPermissionsResult to identify this request.
     */
    private static final int REQUEST_LOCATION = 9895;
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * True when the GPS or the network location provider is on.
     */
    public static boolean isLocationEnable(Activity activity) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough. This checks the location switch, not the permission.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Asks for the location permission, which BLE scans need, when it is not granted yet.
     */
    public static void showRequest(Activity activity) {
        // Both permissions are requested together, and only when the check reports them missing.
        if (!PermissionUtil.checkPermissions(activity, LOCATION_PERMISSIONS)) {
            PermissionUtil.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_LOCATION);
        }
    }
}
