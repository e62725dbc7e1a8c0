package cn.torrozo.mmwatch.ble;

import cn.torrozo.mmwatch.ble.utils.ScanDevices;

import com.facebook.react.bridge.ReadableArray;

/**
 * Holds the listener that found devices go to and starts scans for it.
 */
public class BluetoothUtils {
    private static BluetoothUtils bluetoothUtils;
    private BlueToothDevicesListener devicesListener;

    /**
     * Created lazily on first use; every caller then shares this one instance.
     */
    public static BluetoothUtils getInstance() {
        if (bluetoothUtils == null) {
            synchronized (BluetoothUtils.class) {
                if (bluetoothUtils == null) {
                    bluetoothUtils = new BluetoothUtils();
                }
            }
        }
        return bluetoothUtils;
    }

    /**
     * Replaces any earlier listener; only scans started after this report to the new one.
     */
    public void onDevicesCallBack(BlueToothDevicesListener listener) {
        devicesListener = listener;
    }

    /**
     * Scans for devices whose name contains one of the given strings (all named devices for null).
     */
    public void scanAndConnect(ReadableArray filterArray) {
        // The listener held now is passed on, so setting another one later doesn't change where
        // this scan reports; it is null if none was ever set.
        ScanDevices.scanDevices(filterArray, devicesListener);
    }
}
