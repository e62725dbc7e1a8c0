package cn.torrozo.mmwatch;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import static cn.torrozo.mmwatch.JsBridge.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch's side of Bluetooth, through Robolectric's shadows: the phone's adapter turned on and
 * watches advertising to the app's scan.
 */
public class Watch {

    /** Bluetooth on, BLE supported and location granted; returns the adapter. */
    public static BluetoothAdapter bluetoothOn(Application app) {
        // Both location permissions are granted because Android requires location permission for
        // BLE scans.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The callback of the app's running scan, once it has started. */
    public static BluetoothAdapter.LeScanCallback scanCallback(BluetoothAdapter adapter) throws InterruptedException {
        // The app starts its scan asynchronously, so this waits for a callback to be registered
        // before taking one.
        assertTrue(await(3, () -> !shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        // Only the first registered callback receives advertisements.
        return shadowOf(adapter).getLeScanCallbacks().iterator().next();
    }

    /**
     * Delivers one advertisement with an empty scan record. Fails the test if the app has no scan
     * running in time.
     */
    public static BluetoothDevice advertise(BluetoothAdapter adapter, String mac, String name, int rssi) throws InterruptedException {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        scanCallback(adapter).onLeScan(device, rssi, new byte[0]);
        return device;
    }
}
