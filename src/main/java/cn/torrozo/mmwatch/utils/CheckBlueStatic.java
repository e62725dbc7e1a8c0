/*
 * Answers whether BLE can be used right now, using the system Bluetooth adapter and the package
 * manager's feature list.
 */
package cn.torrozo.mmwatch.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class CheckBlueStatic {

    /**
     * True when the phone has Bluetooth, it is on and BLE is supported.
     */
    public static boolean isOpenBlueTooth(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A phone without Bluetooth has no manager or no adapter; the null then makes the check
        // return false instead of throwing.
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return adapter != null && adapter.isEnabled()
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
