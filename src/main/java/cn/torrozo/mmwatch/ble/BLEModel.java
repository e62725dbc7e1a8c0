/*
 * Bridges React Native JavaScript to the watch's Bluetooth connection, firmware update, phone
 * notification forwarding and home screen widget. JS calls the @ReactMethod entry points. Scans go
 * to BluetoothUtils, whose device callback set in the constructor emits "Device" events. A connect
 * call parks its promise in connectPromise, which is settled later by whichever arrives first: a
 * broadcast caught by connectMessageReceiver, or an EventBus "connect_message" event in
 * onMessageEvent. Phone events posted on EventBus are turned into maps and emitted as
 * "Notification" events. The receiver is registered in the constructor and removed in
 * onCatalystInstanceDestroy. EventBus registration happens in onHostResume and is undone in
 * onHostDestroy.
 */
package cn.torrozo.mmwatch.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.List;

import cn.torrozo.mmwatch.MainApplication;
import cn.torrozo.mmwatch.activity.FAQActivity;
import cn.torrozo.mmwatch.ble.utils.ConnectToDevices;
import cn.torrozo.mmwatch.ble.utils.ScanDevices;
import cn.torrozo.mmwatch.eventBus.MessageEvent;
import cn.torrozo.mmwatch.ota.utils.OtaModel;
import cn.torrozo.mmwatch.push.services.JobHandleService;
import cn.torrozo.mmwatch.push.services.PushNotificationService;
import cn.torrozo.mmwatch.push.services.SubService;
import cn.torrozo.mmwatch.utils.BlueToothStateChangeListener;
import cn.torrozo.mmwatch.utils.CheckBlueStatic;
import cn.torrozo.mmwatch.utils.LocationManagerUtils;
import cn.torrozo.mmwatch.utils.NotificationUtils;
import cn.torrozo.mmwatch.utils.SharedUtils;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.umeng.socialize.UMShareAPI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements LifecycleEventListener so host resume and destroy can manage EventBus and the
 * Bluetooth link, and ActivityEventListener so system dialog results started here come back to
 * onActivityResult.
 */
public class BLEModel extends ReactContextBaseJavaModule
        implements LifecycleEventListener, ActivityEventListener {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Holds at most one pending connect promise. A new connectToDevice call replaces it, and
     * whichever settling path runs first nulls it, so the other path finds null and only logs.
     */
    private Promise connectPromise;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; the two values must
     * differ so the Bluetooth and location results can be told apart.
     */
    private static int OPEN_BLUETOOTH = 9897;
    private static int SETTING_LOCATION = 9896;
    /**
     * Shared by openBluetooth and openLocation, so whichever was called last is the one
     * onActivityResult settles.
     */
    private Promise openBluetoothPromise;
    /**
     * Stays null when the system returns no BluetoothManager.
     */
    private BluetoothAdapter mBluetoothAdapter;

    public BLEModel(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.i(TAG, "life BLEModel");
        // Published in a static field so startPushService can start services from it; each new
        // module instance overwrites it.
        MainApplication.reactApplicationContext = reactContext;
        // There may be no activity yet while the module is built. The collector is then started
        // later, when JS calls initAndroidNotifications.
        Activity currentActivity = this.getCurrentActivity();
        if (currentActivity != null) {
            NotificationUtils.ensureCollectorRunning(currentActivity);
        }
        // Connection helpers get the context here, before any connectToDevice or write call can
        // reach them.
        ConnectToDevices.init(reactContext);
        // Scan results from scanAndConnect arrive through this callback; a null map is dropped,
        // any other is emitted to JS as a "Device" event.
        BluetoothUtils.getInstance().onDevicesCallBack(new BlueToothDevicesListener() {
            @Override
            public void onDevices(WritableMap devices) {
                if (devices != null) {
                    sendEvent(getReactApplicationContext(), "Device", devices);
                }
            }
        });
        // Registering both listeners is what makes onHostResume, onHostDestroy and
        // onActivityResult fire for this module.
        reactContext.addLifecycleEventListener(this);
        reactContext.addActivityEventListener(this);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The manager or adapter may be null on hardware without Bluetooth. In that case
        // openBluetooth rejects.
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        IntentFilter filter = new IntentFilter();
        // The action name comes from the same MainApplication getter that onReceive compares
        // against, so the filter and the check always agree.
        filter.addAction(MainApplication.getInstance().getConnectMessage());
        // The receiver is registered once per module instance and unregistered when the module is
        // destroyed.
        reactContext.registerReceiver(connectMessageReceiver, filter);
    }

    /**
     * Settles connectPromise from a broadcast carrying "connect_message": "other" is the watchdog's
     * timeout, any value other than those and success or "scan error" is a connection error's
     * text. A missing extra makes the string switch throw a
     * NullPointerException, which the catch swallows, leaving the promise pending.
     */
    BroadcastReceiver connectMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "MessageEvent--->>>进入广播接受者" + intent.getAction());
            Log.e(TAG, "MessageEvent--->>>进入广播接受者" + MainApplication.getInstance().getConnectMessage());
            //连接
            if (intent.getAction().equals(MainApplication.getInstance().getConnectMessage())) {
                // With no connect pending, a broadcast only logs and nothing is settled.
                if (connectPromise != null) {
                    try {
                        // Each branch settles the promise and then nulls the field, so a duplicate
                        // broadcast or the matching EventBus event afterwards only logs.
                        switch (intent.getStringExtra("connect_message")) {
                            case "connect successful":
                                connectPromise.resolve("connect successful");
                                connectPromise = null;
                                break;
                            case "scan error":
                                connectPromise.reject("scan error", "scan error");
                                connectPromise = null;
                                break;
                            case "other":
                                connectPromise.reject("404", "connect timeout");
                                connectPromise = null;
                                break;
                            default:
                                connectPromise.reject("connect error", intent.getStringExtra("connect_message"));
                                connectPromise = null;
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "MessageEvent--->>> connectPromise is null");
                }
            } else if (intent.getAction().equals(MainApplication.getInstance().getDelNotification())) {

            }
        }
    };

    @Override
    public String getName() {
        Log.w(TAG, "life getName");
        // JS looks the module up under this string, as NativeModules.BLEModel.
        return "BLEModel";
    }

    /**
     * Starts three background services through the static context stored by the constructor.
     * Calling it again sends another start request to services that are already running rather
     * than creating duplicates.
     */
    @ReactMethod
    public void startPushService() {
        MainApplication.reactApplicationContext.startService(
                new Intent(MainApplication.reactApplicationContext, PushNotificationService.class)
        );
        MainApplication.reactApplicationContext.startService(
                new Intent(MainApplication.reactApplicationContext, SubService.class)
        );
        MainApplication.reactApplicationContext.startService(
                new Intent(MainApplication.reactApplicationContext, JobHandleService.class)
        );
    }

    /**
     * The promise is passed on to OtaModel; this module never settles it itself.
     */
    @ReactMethod
    public void downloadFileWithUrlString(String urlStr, Promise promise) {
        OtaModel.getInstance().initOta(getReactApplicationContext(), urlStr, promise);
    }

    /**
     * As with the download, OtaModel receives the promise and is responsible for settling it.
     */
    @ReactMethod
    public void OTAWithFilePath(String path, Promise promise) {
        OtaModel.getInstance().OTAWithFilePath(path, promise);
    }

    /**
     * Does nothing without a foreground activity. Otherwise it makes sure the collector runs and,
     * only when notification access is not granted, opens the listener settings screen.
     */
    @ReactMethod
    public void initAndroidNotifications() {
        final Activity current = this.getCurrentActivity();
        if (current != null) {
            try {
                NotificationUtils.ensureCollectorRunning(current);
                if (!NotificationUtils.isEnabled(current)) {
                    final Intent listenerSettings = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    // The screen is opened only if some activity resolves the intent, so devices
                    // without that settings page are skipped instead of failing in startActivity.
                    List<ResolveInfo> pkgAct = current.getPackageManager().queryIntentActivities(listenerSettings, PackageManager.MATCH_DEFAULT_ONLY);
                    if (pkgAct.size() > 0) {
                        current.startActivity(listenerSettings);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "can't open this activity!!");
            }
        }
    }

    @ReactMethod
    public void checkLocationPermission(Promise promise) {
        // Runtime location checks apply from API 23. Below that, the promise resolves at once.
        // With no current activity, the promise is rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                // The promise reflects whether location is switched on; showRequest runs in both
                // branches after the promise is already settled.
                boolean locationEnable = LocationManagerUtils.isLocationEnable(currentActivity);
                if (!locationEnable) {
                    promise.reject("info", "location is close");
                    LocationManagerUtils.showRequest(currentActivity);
                } else {
                    promise.resolve("location is open");
                    LocationManagerUtils.showRequest(currentActivity);
                }
            } else {
                promise.reject("info", "no current activity");
            }
        } else {
            promise.resolve("build version less than 23");
        }
    }


    /**
     * Resolves "ok" when CheckBlueStatic reports Bluetooth usable, otherwise rejects with code
     * "androidBle".
     */
    @ReactMethod
    public void checkAndroidBluetoochStatus(Promise promise) {
        if (CheckBlueStatic.isOpenBlueTooth(getReactApplicationContext())) {
            promise.resolve("ok");
        } else {
            promise.reject("androidBle", "android ble error");
            Log.d(TAG, "蓝牙没有开启或者不支持蓝牙BLE等功能");
        }
    }

    @ReactMethod
    public void getPeripheralState(Promise promise) {
        // Returns the static state as it is at call time, without waiting for any change.
        promise.resolve(BlueToothStateChangeListener.connectionState);
    }

    /**
     * The promise only tells JS that Bluetooth was on. It resolves before scanning starts, and
     * found devices arrive later as "Device" events. The array is handed to scanAndConnect as its
     * filter.
     */
    @ReactMethod
    public void scanWithFilterArray(ReadableArray array, Promise promise) {
        if (CheckBlueStatic.isOpenBlueTooth(getReactApplicationContext())) {
            promise.resolve("ok");
            BluetoothUtils.getInstance().scanAndConnect(array);
        } else {
            promise.reject("failed", "error");
            Log.d(TAG, "蓝牙没有开启或者不支持蓝牙BLE等功能");
        }
    }

    /**
     * 申请打开蓝牙
     */
    @ReactMethod
    public void openBluetooth(Promise promise) {
        // Stored before the checks so onActivityResult can settle it once the system enable dialog
        // returns.
        openBluetoothPromise = promise;
        if (mBluetoothAdapter != null) {
            // If Bluetooth is already enabled, the promise resolves at once.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result comes back in onActivityResult with OPEN_BLUETOOTH. With no activity
                // in the foreground, the promise is rejected.
                Activity currentActivity = getCurrentActivity();
                if (currentActivity != null) {
                    // In onActivityResult, RESULT_OK resolves true and any other result code
                    // rejects.
                    currentActivity.startActivityForResult(enableBluetoothIntent, OPEN_BLUETOOTH);
                } else {
                    promise.reject("error", "error");
                }
            } else {
                promise.resolve(true);
            }
        } else {
            Log.i("blueTooth", "该手机不支持蓝牙");
            promise.reject("error", "error");
        }
    }

    /**
     * 申请打开定位
     */
    @ReactMethod
    public void openLocation(Promise promise) {
        // Reuses the Bluetooth promise field. The SETTING_LOCATION result resolves it only on
        // RESULT_CANCELED, and any other result code leaves it pending.
        openBluetoothPromise = promise;
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.startActivityForResult(locationIntent, SETTING_LOCATION);
        } else {
            promise.reject("error", "error");
        }
    }

    /**
     * Same checks as checkLocationPermission, except that disabled location resolves false instead
     * of rejecting. Below API 23 it resolves true.
     */
    @ReactMethod
    public void checkLocationIsOpen(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                boolean locationEnable = LocationManagerUtils.isLocationEnable(currentActivity);
                if (!locationEnable) {
                    promise.resolve(false);
                    LocationManagerUtils.showRequest(currentActivity);
                } else {
                    promise.resolve(true);
                    LocationManagerUtils.showRequest(currentActivity);
                }
            } else {
                promise.reject("info", "no current activity");
            }
        } else {
            promise.resolve(true);
        }
    }


    /**
     * When location is off, it rejects the given promise and also opens location settings for a
     * result. That result is routed through onActivityResult to openBluetoothPromise, not to this
     * promise. With no activity on API 23 or above, the promise is left unsettled.
     */
    private void isRequestLocationPermissonAndOpen(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity != null) {
                boolean locationEnable = LocationManagerUtils.isLocationEnable(currentActivity);
                if (!locationEnable) {
                    promise.reject("info", "location is close");
                    LocationManagerUtils.showRequest(currentActivity);
                    Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getCurrentActivity().startActivityForResult(locationIntent, SETTING_LOCATION);
                } else {
                    promise.resolve("location is open");
                    LocationManagerUtils.showRequest(currentActivity);
                }
            }
        } else {
            promise.resolve("build version less than 23");
        }
    }

    /**
     * Passes a null filter to scanAndConnect, unlike scanWithFilterArray; found devices arrive as
     * "Device" events.
     */
    @ReactMethod
    public void scan(Promise promise) {
        Log.e(TAG, "start scan");
        // When Bluetooth is off, the promise is rejected, as in scanWithFilterArray.
        if (CheckBlueStatic.isOpenBlueTooth(getReactApplicationContext())) {
            promise.resolve("ok");
            BluetoothUtils.getInstance().scanAndConnect(null);
        } else {
            promise.reject("failed", "error");
            Log.d(TAG, "蓝牙没有开启或者不支持蓝牙BLE等功能");
        }
    }

    @ReactMethod
    public void stopScan() {
        // Stops the scan started by scan or scanWithFilterArray; JS gets no result.
        ScanDevices.stopScan();
    }

    @ReactMethod
    public void connectToDevice(String mac, Promise promise) {
        // The promise is settled asynchronously by connectMessageReceiver or onMessageEvent.
        // Success resolves "connect successful". "scan error" rejects with that code, "other"
        // rejects as code "404" connect timeout, and any other text rejects as "connect error"
        // with that text.
        Log.i(TAG, ":开始进行连接~~~~~" + mac);
        // The promise is stored before the checks. An empty or null mac rejects and clears it.
        connectPromise = promise;
        if (CheckBlueStatic.isOpenBlueTooth(getReactApplicationContext())) {
            if (null != mac && !mac.equals("")) {
                // Only starts the attempt; the outcome returns through the broadcast or EventBus
                // paths, not from this call.
                ConnectToDevices.startConnect(mac);
            } else {
                Log.e(TAG, "本地没有mac地址-----需要重新绑定设备...");
                connectPromise.reject("error", "error");
                connectPromise = null;
            }
        } else {
            if (connectPromise != null) {
                connectPromise.reject("error", "error");
            }
            Log.d(TAG, "蓝牙没有开启或者不支持蓝牙BLE等功能");
        }
    }

    @ReactMethod
    public void writeDataTo8001(String commands) {
        // Hands the command string to ConnectToDevices unchanged; no result or error goes back to
        // JS.
        ConnectToDevices.sendCommands(commands);
    }

    @ReactMethod
    public void writeDataTo8002(String commands) {
        // Like writeDataTo8001, but through send03Commands; nothing is reported back.
        ConnectToDevices.send03Commands(commands);
    }


    @ReactMethod
    public void disConnectBLE() {
        // The same disconnect that onHostDestroy performs.
        ConnectToDevices.onDisBleConnect();
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        // JS listeners subscribe by event name. This module emits only "Device" (scan results) and
        // "Notification" (phone events).
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Pairs with the registerReceiver call in the constructor; EventBus is unregistered
        // separately in onHostDestroy.
        getReactApplicationContext().unregisterReceiver(connectMessageReceiver);
    }

    @Override
    public void onHostResume() {
        Log.w(TAG, "life onHostResume");
        //注册观察者
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onHostPause() {
        Log.w(TAG, "life onHostPause");
    }

    /**
     * Drops the watch link, closes OTA and stops EventBus delivery, so no connect or notification
     * events reach this module after the host is gone.
     */
    @Override
    public void onHostDestroy() {
        //取消连接
        ConnectToDevices.onDisBleConnect();
        //关闭OTA
        OtaModel.getInstance().closeOta();
        //反注册观察者
        EventBus.getDefault().unregister(this);
    }

    /**
     * Saves the three values through SharedUtils and then broadcasts the same strings as extras of
     * "ACTION_SYNC_DATA"; the values are passed through without parsing.
     */
    @ReactMethod
    public void sendMessageToWidget(String steps, String distance, String calorie) {
        SharedUtils.setWidgetData(getReactApplicationContext(), "data_steps", steps);
        SharedUtils.setWidgetData(getReactApplicationContext(), "data_distance", distance);
        SharedUtils.setWidgetData(getReactApplicationContext(), "data_calorie", calorie);
        getReactApplicationContext().sendBroadcast(new Intent("ACTION_SYNC_DATA")
                .putExtra("SPORT_STEPS", steps)
                .putExtra("SPORT_DISTANCE", distance)
                .putExtra("SPORT_CALORIE", calorie));
    }

    /**
     * Saves the three unit labels and broadcasts them with "WIDGET_CONFIG_LANGUAGE", as
     * sendMessageToWidget does for data.
     */
    @ReactMethod
    public void configWidgetUnit(String stepU, String distanceU, String calorieU) {
        Log.i(TAG, "widget单位配置:--->>" + stepU + distanceU + calorieU);
        SharedUtils.setWidgetUnitSteps(getReactApplicationContext(), stepU);
        SharedUtils.setWidgetUnitDistance(getReactApplicationContext(), distanceU);
        SharedUtils.setWidgetUnitCalorie(getReactApplicationContext(), calorieU);
        getReactApplicationContext().sendBroadcast(new Intent("WIDGET_CONFIG_LANGUAGE")
                .putExtra("UNIT_STEPS", stepU)
                .putExtra("UNIT_DISTANCE", distanceU)
                .putExtra("UNIT_CALORIE", calorieU));
    }

    @ReactMethod
    public void startFAQ() {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        getReactApplicationContext().startActivity(new Intent(getReactApplicationContext(), FAQActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }


    /**
     * Delivered on the main thread. Dispatches on the event type: phone events become maps, and
     * "connect_message" settles the pending connect promise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event != null) {
            // Every notification map carries its "type", and each counts value is converted to a
            // string before it is sent to JS.
            switch (event.getType()) {
                case "CALL": // 来电
                    Log.e(TAG, "MessageEvent--->>>" + event.getName());
                    WritableMap callInfo = Arguments.createMap();
                    callInfo.putString("type", "CALL");
                    callInfo.putString("name", event.getName());
                    sendNotificationsToRN(callInfo);
                    break;
                case "MISS_CALL": // 未接来电
                    Log.e(TAG, "MessageEvent--->>> 未接来电：" + event.getName() + "，:数量：" + event.getCounts());
                    WritableMap mCallInfo = Arguments.createMap();
                    mCallInfo.putString("type", "MISS_CALL");
                    mCallInfo.putString("name", event.getName());
                    mCallInfo.putString("counts", String.valueOf(event.getCounts()));
                    sendNotificationsToRN(mCallInfo);
                    break;
                case "CALL_END": // 挂电话
                    Log.e(TAG, "MessageEvent--->>>" + event.getType());
                    WritableMap callEndInfo = Arguments.createMap();
                    callEndInfo.putString("type", "CALL_END");
                    sendNotificationsToRN(callEndInfo);
                    break;
                case "SMS": // 短信
                    Log.e(TAG, "MessageEvent--->>>" + event.getName() + "，内容:"
                            + event.getContext() + "，时间：" + event.getTime()
                            + "，未读条数：" + event.getCounts());
                    WritableMap smsInfo = Arguments.createMap();
                    smsInfo.putString("type", "SMS");
                    smsInfo.putString("name", event.getName());
                    smsInfo.putString("context", event.getContext());
                    smsInfo.putString("time", event.getTime());
                    smsInfo.putString("counts", String.valueOf(event.getCounts()));
                    sendNotificationsToRN(smsInfo);
                    break;
                case "SOCIAL_MEDIA": // 社交媒体

                    WritableMap socialMedia = Arguments.createMap();
                    socialMedia.putString("type", "SOCIAL_MEDIA");
                    socialMedia.putString("whatType", event.getSocialType());
                    socialMedia.putString("name", event.getName());
                    socialMedia.putString("context", event.getContext());
                    socialMedia.putString("time", event.getTime());
                    socialMedia.putString("counts", String.valueOf(event.getCounts()));
                    sendNotificationsToRN(socialMedia);
                    break;
                // Calendar events put the event name under "context" and send no "name" key.
                case "CALENDAR": // 日历
                    WritableMap calendar = Arguments.createMap();
                    calendar.putString("type", "CALENDAR");
                    calendar.putString("context", event.getName()); //日历主题
                    calendar.putString("time", event.getTime());
                    calendar.putString("counts", String.valueOf(event.getCounts()));
                    sendNotificationsToRN(calendar);
                    break;
                case "EMAIL": // 邮件
                    Log.e(TAG, "MessageEvent--->>>" + event.getName() + "，内容:"
                            + event.getContext() + "，时间：" + event.getTime()
                            + "，未读条数：" + event.getCounts());
                    WritableMap mail = Arguments.createMap();
                    mail.putString("type", "EMAIL");
                    mail.putString("name", event.getName());
                    mail.putString("context", event.getContext());
                    mail.putString("time", event.getTime());
                    mail.putString("counts", String.valueOf(event.getCounts()));
                    sendNotificationsToRN(mail);
                    break;
                // Mirrors connectMessageReceiver with the same four outcomes. Whichever of the two
                // paths runs first settles and nulls connectPromise.
                case "connect_message":
                    Log.e(TAG, "MessageEvent--->>>" + event.getName());
                    if (connectPromise != null) {
                        try {
                            switch (event.getName()) {
                                case "connect successful":
                                    connectPromise.resolve("connect successful");
                                    connectPromise = null;
                                    break;
                                case "scan error":
                                    connectPromise.reject("scan error", "scan error");
                                    connectPromise = null;
                                    break;
                                case "other":
                                    connectPromise.reject("404", "connect timeout");
                                    connectPromise = null;
                                    break;
                                default:
                                    connectPromise.reject("connect error", event.getName());
                                    connectPromise = null;
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e(TAG, "MessageEvent--->>> connectPromise is null");
                    }
                    break;
                // Unknown types are ignored without logging.
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(Activity activity,
                                 int requestCode,
                                 int resultCode,
                                 Intent data) {
        Log.e(TAG, requestCode + ":requestCode----->>>>resultCode:" + resultCode);
        // Every result is forwarded to UMShareAPI first, whatever the request code, before this
        // module checks its own codes.
        UMShareAPI.get(getReactApplicationContext())
                .onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_BLUETOOTH) {
            //点击了允许按钮
            if (resultCode == Activity.RESULT_OK) {
                openBluetoothPromise.resolve(true);
            } else {
                openBluetoothPromise.reject("error", "error");
            }
        } else if (requestCode == SETTING_LOCATION) {
            // Only RESULT_CANCELED resolves true here; any other result code leaves
            // openBluetoothPromise unsettled.
            if (resultCode == Activity.RESULT_CANCELED) {
                openBluetoothPromise.resolve(true);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * The maps built in onMessageEvent go to JS as "Notification" events, as MyPushMsgService sends
     * them.
     */
    public void sendNotificationsToRN(WritableMap map) {
        sendEvent(getReactApplicationContext(), "Notification", map);
    }
}
