/*
 * Subscribes to one device's connection-state stream and copies the enum name of each state into a
 * static string that other code can read at any time.
 */
package cn.torrozo.mmwatch.utils;

import android.util.Log;

import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Follows the connection state of the device being connected; connectionState holds the last one
 * seen.
 */
public class BlueToothStateChangeListener {
    /**
     * Holds the name of the enum constant, for example "CONNECTED"; it stays "DISCONNECTED" until
     * the first state arrives.
     */
    public static String connectionState = RxBleConnection.RxBleConnectionState.DISCONNECTED.name();
    private static Subscription stateSubscription;

    public static void enableBlueToothStateChangeListener(RxBleDevice device) {
        // Dropping the previous subscription means a call for a later device replaces the earlier
        // one, and the string then follows only the new device.
        if (stateSubscription != null) {
            stateSubscription.unsubscribe();
        }
        stateSubscription = device.observeConnectionStateChanges()
                .subscribe(new Action1<RxBleConnection.RxBleConnectionState>() {
                    @Override
                    public void call(RxBleConnection.RxBleConnectionState state) {
                        Log.i("BlueToothState", "connection state:" + state);
                        connectionState = state.name();
                    }
                });
    }
}
