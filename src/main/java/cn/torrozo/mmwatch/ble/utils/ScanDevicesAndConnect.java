/*
 * Looks for one device by its MAC address with RxAndroidBle and hands it to ConnectToDevices as
 * soon as the first matching advertisement arrives. init must run before scanAndConnect, because
 * the stored bridge context both reaches the shared RxBleClient and sends the failure broadcast.
 * Only one scan runs at a time: a new call cancels the one still in flight.
 */
package cn.torrozo.mmwatch.ble.utils;

import android.content.Intent;
import android.util.Log;

import cn.torrozo.mmwatch.MainApplication;

import com.facebook.react.bridge.ReactApplicationContext;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Scans for a device the phone does not know yet and connects to it through ConnectToDevices once
 * it is seen; a failed scan, or a device not seen in time, is reported as "scan error".
 */
public class ScanDevicesAndConnect {
    private static final String TAG = "ScanDevicesAndConnect";
    /**
     * After 30 seconds without a match, the timeout raises an error that ends the scan and goes to
     * the error handler.
     */
    private static final int SCAN_TIMEOUT_SECONDS = 30;
    private static ReactApplicationContext mReactApplicationContext;
    private static Subscription scanSubscription;

    public static void init(ReactApplicationContext reactApplicationContext) {
        mReactApplicationContext = reactApplicationContext;
    }

    /**
     * A null or empty mac only logs, and no broadcast is sent, so JS hears nothing back.
     */
    public static void scanAndConnect(final String mac) {
        if (mac == null || mac.equals("")) {
            Log.e(TAG, "no mac address to scan for");
            return;
        }
        // Cancelling the earlier scan first keeps two scans from both going on to connect.
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
        }
        scanSubscription = MainApplication.getRxBleClient(mReactApplicationContext)
                .scanBleDevices()
                .filter(new Func1<RxBleScanResult, Boolean>() {
                    @Override
                    public Boolean call(RxBleScanResult rxBleScanResult) {
                        // Case is ignored, so "c0:11:22:33:44:55" matches a device that reports
                        // "C0:11:22:33:44:55".
                        return mac.equalsIgnoreCase(rxBleScanResult.getBleDevice().getMacAddress());
                    }
                })
                .first()
                .timeout(SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<RxBleScanResult>() {
                    @Override
                    public void call(RxBleScanResult rxBleScanResult) {
                        Log.i(TAG, "found " + mac + ", connecting");
                        ConnectToDevices.startConnect(mac);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Log.e(TAG, "Scan error:" + throwable.toString());
                        // The failure goes out on the same action that carries the connect result,
                        // so JS learns of a failed scan the same way it learns of a failed
                        // connection.
                        Intent intent = new Intent(MainApplication.getInstance().getConnectMessage());
                        intent.putExtra("connect_message", "scan error");
                        mReactApplicationContext.sendBroadcast(intent);
                    }
                });
    }
}
