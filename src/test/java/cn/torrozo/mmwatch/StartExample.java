/*
 * Walks through the JavaScript side of a first run. It checks Bluetooth status once before and
 * once after Watch.bluetoothOn, asks for the peripheral state, and starts a scan filtered to
 * "W04". It then has the returned adapter advertise a matching device, waits for a "Device" event
 * and stops the scan. Finally it sends widget values and prints the widget broadcasts they
 * produced.
 */
package cn.torrozo.mmwatch;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.ViewGroup;

import cn.torrozo.mmwatch.ble.BLEModel;

import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static cn.torrozo.mmwatch.JsBridge.await;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Android (Robolectric) creates MainApplication and launches MainActivity; then
 * this does the JavaScript side's part, calling a few module methods as JS would and printing what
 * comes back. It holds no job logic and no asserts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // true makes the bridge print every event and every promise result as it happens.
        JsBridge bridge = JsBridge.started(true);
        System.out.println("Started " + app.getClass().getSimpleName() + ", then "
                + bridge.activity.getLocalClassName() + " showing a "
                + ((ViewGroup) bridge.activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
        System.out.println("Native modules from the app's package: " + bridge.modules.keySet());
        BLEModel ble = bridge.module("BLEModel");

        // The label is only the printed name of the call; the promise records whatever the module
        // does with it.
        ble.checkAndroidBluetoochStatus(bridge.promise("BLEModel.checkAndroidBluetoochStatus() with Bluetooth off").promise);
        BluetoothAdapter adapter = Watch.bluetoothOn(app);
        ble.checkAndroidBluetoochStatus(bridge.promise("BLEModel.checkAndroidBluetoochStatus() with Bluetooth on").promise);
        ble.getPeripheralState(bridge.promise("BLEModel.getPeripheralState()").promise);

        ble.scanWithFilterArray(JavaOnlyArray.of("W04"), bridge.promise("BLEModel.scanWithFilterArray([\"W04\"])").promise);
        Watch.advertise(adapter, "C0:11:22:33:44:55", "W04 watch", -52);
        // The await result is ignored, so if no "Device" event arrives within 3 seconds the run
        // continues and simply prints none.
        await(3, () -> !bridge.data("Device").isEmpty());
        ble.stopScan();

        ble.sendMessageToWidget("1200", "0.9", "56");
        // Robolectric keeps every broadcast the app has sent, and only those with the action
        // ACTION_SYNC_DATA are printed.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().equals("ACTION_SYNC_DATA")) {
                System.out.println("Widget broadcast " + sent.getAction() + " " + sent.getExtras());
            }
        }
        // Lets any host-destroy listeners among the modules run before the run ends.
        bridge.context.onHostDestroy();
    }
}
