/*
 * Scans for named BLE devices and reports them to React Native in batches as "Device" events, each
 * an array of maps holding name, mac and RSSI as text. Scan results are collected into a shared
 * static list, and a separate one-second timer drains it at set ticks. At each report the list is
 * sorted strongest signal first, sent, then cleared, so every report holds only devices seen since
 * the previous one. The timer ends the scan after about a minute, or earlier at any tick where
 * Bluetooth is found off.
 */
package cn.torrozo.mmwatch.ble.utils;

import android.util.Log;

import cn.torrozo.mmwatch.MainApplication;
import cn.torrozo.mmwatch.ble.BlueToothDevicesListener;
import cn.torrozo.mmwatch.utils.CheckBlueStatic;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.polidea.rxandroidble.RxBleScanResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ScanDevices {
    private static final String TAG = "ScanDevices";
    private static Subscription scanSubscription;
    /**
     * Candidates gathered since the last report, at most 20. Both subscribers touch it only on the
     * main thread.
     */
    private static List<RxBleScanResult> deviceList = new ArrayList<>();
    /**
     * Array for the next report. It is set to null once emitted, so a new one is built for the
     * following report.
     */
    private static WritableArray writableArray;
    private static Subscription reportSubscription;

    /**
     * Stops both the scan and the report timer. The scan field resets itself to null through
     * doOnUnsubscribe, but reportSubscription keeps its old value until scanDevices clears it.
     */
    public static void stopScan() {
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
        }
        if (reportSubscription != null) {
            reportSubscription.unsubscribe();
        }
    }

    /**
     * The report timer is always cancelled first. If a scan is still running, the call only
     * unsubscribes it, and no new scan or timer starts until the next call. Otherwise the list is
     * cleared and a new timer and scan begin.
     */
    public static void scanDevices(final ReadableArray filterNames, final BlueToothDevicesListener listener) {
        writableArray = Arguments.createArray();
        if (reportSubscription != null) {
            reportSubscription.unsubscribe();
            reportSubscription = null;
        }
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
        } else {
            if (deviceList != null) {
                deviceList.clear();
            }
            if (reportSubscription == null) {
                // Reporter ticks 0 through 60 once per second; it reports at ticks 1, 2 and every
                // multiple of 5 (0, 5, ... 60), so 14 reports in about 60 seconds, then ends the scan.
                reportSubscription = Observable.interval(0, 1000, TimeUnit.MILLISECONDS)
                        .take(61)
                        .doOnCompleted(new Action0() {
                            // doOnCompleted sits before observeOn, so this stopScan runs on the
                            // timer's thread, not the main thread, once tick 60 has passed.
                            @Override
                            public void call() {
                                stopScan();
                            }
                        })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                if (CheckBlueStatic.isOpenBlueTooth(MainApplication.reactApplicationContext)) {
                                    // Example: tick 3 is skipped, tick 5 reports, tick 7 is
                                    // skipped and tick 10 reports. A report tick with an empty
                                    // list sends nothing and keeps the current array for later.
                                    if (aLong == 1 || aLong == 2 || aLong % 5 == 0) {
                                        Log.w(TAG, "------>>>向react发送" + aLong);
                                        if (deviceList != null && deviceList.size() > 0) {
                                            List<RxBleScanResult> list = sortByLevel(deviceList);
                                            for (RxBleScanResult bleDevice : list) {
                                                WritableMap created = Arguments.createMap();
                                                created.putString("name", bleDevice.getBleDevice().getName());
                                                created.putString("mac", bleDevice.getBleDevice().getMacAddress());
                                                created.putString("RSSI", bleDevice.getRssi() + "");
                                                if (writableArray != null) {
                                                    writableArray.pushMap(created);
                                                } else {
                                                    writableArray = Arguments.createArray();
                                                    writableArray.pushMap(created);
                                                }
                                            }
                                            if (writableArray != null && writableArray.size() > 0) {
                                                MainApplication.reactApplicationContext
                                                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                                        .emit("Device", writableArray);
                                                writableArray = null;
                                                if (deviceList != null) {
                                                    deviceList.clear();
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    stopScan();
                                }
                            }
                        });
            }
            // Results are handled on the main thread, like the reporter, so list changes from both
            // happen on that one thread. Clearing the field on unsubscribe is what lets the next
            // scanDevices call see that no scan is running.
            scanSubscription = MainApplication.getRxBleClient(MainApplication.reactApplicationContext)
                    .scanBleDevices().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnUnsubscribe(new Action0() {
                        @Override
                        public void call() {
                            scanSubscription = null;
                        }
                    })
                    .subscribe(new Action1<RxBleScanResult>() {
                        @Override
                        public void call(RxBleScanResult rxBleScanResult) {
                            // Nameless devices are ignored, and a device already in the list is
                            // not added again. Once 20 are held, further devices are skipped until
                            // the next report clears the list.
                            if (deviceList != null && rxBleScanResult.getBleDevice().getName() != null) {
                                if (!isHasDev(rxBleScanResult) && isFilterName(rxBleScanResult.getBleDevice().getName(), filterNames)) {
                                    if (deviceList.size() < 20) deviceList.add(rxBleScanResult);
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e(TAG, "Scan error:" + throwable.toString());
                        }
                    });
        }
    }

    /**
     * Sorts the given list in place and returns it, highest RSSI first. Example: RSSI values of
     * -70 and -40 give -40 - (-70) = 30, which is positive, so the -40 device comes first.
     */
    private static List<RxBleScanResult> sortByLevel(List<RxBleScanResult> list) {
        Collections.sort(list, new Comparator<RxBleScanResult>() {
            @Override
            public int compare(RxBleScanResult o1, RxBleScanResult o2) {
                return o2.getRssi() - o1.getRssi();
            }
        });
        return list;
    }

    /**
     * A device is kept only when its name contains one of the given strings; a null array keeps
     * all, an empty array keeps none.
     */
    private static boolean isFilterName(String name, ReadableArray filterNames) {
        // Matching uses String.contains, so it is case-sensitive and matches anywhere in the name:
        // the filter "Band" keeps "My Band 2" but not "band 2".
        if (filterNames == null) {
            Log.e(TAG, "NO ...不过滤的蓝牙名称前缀");
            return true;
        } else {
            for (int i = 0; i < filterNames.size(); i++) {
                if (name.contains(filterNames.getString(i))) return true;
            }
        }
        return false;
    }

    /**
     * Compares with RxBleDevice.equals against the current batch only. Because the list is cleared
     * after each report, the same device can appear again in later reports.
     */
    private static boolean isHasDev(RxBleScanResult rxBleScanResult) {
        for (RxBleScanResult d : deviceList) {
            if (d.getBleDevice().equals(rxBleScanResult.getBleDevice())) return true;
        }
        return false;
    }
}
