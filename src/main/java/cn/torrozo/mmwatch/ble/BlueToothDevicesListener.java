/*
 * Callback that hands each scanned device map to BLEModel.
 */
package cn.torrozo.mmwatch.ble;

import com.facebook.react.bridge.WritableMap;

/**
 * 蓝牙搜索设备回调接口
 */

public interface BlueToothDevicesListener {
    void onDevices(WritableMap devices);
}
