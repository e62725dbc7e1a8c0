/*
 * Manages one BLE link to a device for a React Native app. startConnect opens the link by MAC
 * address, discovers its services, turns on notifications and forwards incoming bytes to
 * JavaScript as hex strings. sendCommands and send03Commands write hex commands to two
 * characteristics. All state is static, so the whole process has one current device, connection
 * and countdown, and broadcasts go through the context stored by init, so init must run before
 * startConnect. The connection observable is shared through ConnectionSharingAdapter, so later
 * notifications and writes reuse the same link, and it resets to null when that link ends.
 */
package cn.torrozo.mmwatch.ble.utils;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.util.Log;

import cn.torrozo.mmwatch.MainApplication;
import cn.torrozo.mmwatch.utils.BlueToothStateChangeListener;
import cn.torrozo.mmwatch.utils.BlueToothUUID;
import cn.torrozo.mmwatch.utils.CheckBlueToothCharacter;
import cn.torrozo.mmwatch.utils.HexString;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.polidea.rxandroidble.RxBleConnection;
import com.polidea.rxandroidble.RxBleDevice;
import com.polidea.rxandroidble.RxBleDeviceServices;
import com.polidea.rxandroidble.utils.ConnectionSharingAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ConnectToDevices {
    private static final String TAG = "ConnectToDevices";
    /**
     * Emitting here ends the connection through takeUntil. Being a PublishSubject, it reaches only
     * connections already subscribed, so an emission with no live link has no effect.
     */
    private static PublishSubject<Void> disconnectTriggerSubject = PublishSubject.create();
    /**
     * Null when no link is open or pending. It is set in startConnect and cleared by
     * doOnUnsubscribe when the link's upstream subscription ends; writes and notification setups
     * all subscribe to it again.
     */
    private static Observable<RxBleConnection> connectionObservable;
    /**
     * Timeout countdown for the current connect attempt. Unsubscribing it is how the success and
     * error paths keep the "other" broadcast from going out.
     */
    private static Subscription timerSubscription;
    private static ReactApplicationContext mReactApplicationContext;
    /**
     * MAC of the last startConnect call, reused by the write methods to rescan when no connection
     * is held.
     */
    private static String localMac = "";
    private static RxBleDevice rxBleDevice;

    public static void init(final ReactApplicationContext reactApplicationContext) {
        mReactApplicationContext = reactApplicationContext;
        ScanDevicesAndConnect.init(reactApplicationContext);
    }

    public static void startConnect(final String mac) {
        if (timerSubscription != null) {
            timerSubscription.unsubscribe();
        }
        // interval(0, 1s) with take(119) emits ticks 0 through 118, the first at once and the last
        // about 118 seconds in, and onCompleted follows, so the timeout is just under two minutes.
        // The ticks themselves do nothing.
        timerSubscription = Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(Schedulers.newThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .take(60 * 2 - 1)
                .subscribe(new Subscriber<Long>() {
                    // Runs on a new-thread scheduler because of observeOn, and is reached only
                    // when nothing unsubscribed the countdown first.
                    @Override
                    public void onCompleted() {
                        Log.w(TAG, "----->>>>>连接倒计时结束");
                        if (timerSubscription != null) {
                            timerSubscription.unsubscribe();
                        }
                        Intent intent = new Intent(MainApplication.getInstance().getConnectMessage());
                        intent.putExtra("connect_message", "other");
                        mReactApplicationContext.sendBroadcast(intent);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Long aLong) {
                    }
                });

        localMac = mac;
        rxBleDevice = MainApplication.getRxBleClient(MainApplication.reactApplicationContext).getBleDevice(mac);
        // A device that is unknown to the client, or known without a name, is handed to
        // ScanDevicesAndConnect.scanAndConnect instead of being connected directly.
        if (rxBleDevice == null || rxBleDevice.getName() == null) {
            Log.e(TAG, "Device为空 null !!!!!! 重新扫面再次进行连接操作");
            ScanDevicesAndConnect.scanAndConnect(localMac);
        } else {
            Log.e(TAG, "Device不为空,开始继续连接操作:" + rxBleDevice.getName());
            // While a link is still coming up, no second one is opened; the pending one settles.
            if (!isConnected() && connectionObservable == null) {
                BlueToothStateChangeListener.enableBlueToothStateChangeListener(rxBleDevice);
                // establishConnection with autoConnect false. takeUntil lets onDisBleConnect end
                // the link, doOnUnsubscribe clears the field so a later startConnect can open a
                // new one, and the sharing adapter makes later subscribers reuse this connection
                // instead of opening another.
                connectionObservable = rxBleDevice
                        .establishConnection(MainApplication.reactApplicationContext, false)
                        .takeUntil(disconnectTriggerSubject)
                        .doOnUnsubscribe(new Action0() {
                            @Override
                            public void call() {
                                connectionObservable = null;
                            }
                        })
                        .compose(new ConnectionSharingAdapter());

                // This first subscription is what starts the connection. Service discovery runs
                // for each connection it emits, and success is announced later from
                // onDiscoverServices, not when the link comes up.
                connectionObservable.subscribe(new Action1<RxBleConnection>() {
                    @Override
                    public void call(RxBleConnection rxBleConnection) {
                        onDiscoverServices(rxBleConnection.discoverServices());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed link cancels the countdown and broadcasts the error text as
                        // connect_message, so this attempt does not also report "other".
                        Log.e(TAG, "Connection error:" + throwable.toString());
                        if (timerSubscription != null) {
                            timerSubscription.unsubscribe();
                        }
                        Intent intent = new Intent(MainApplication.getInstance().getConnectMessage());
                        intent.putExtra("connect_message", throwable.toString());
                        mReactApplicationContext.sendBroadcast(intent);
                    }
                });
            } else {
                // 已连接, or a link still coming up
                if (connectionObservable == null) {
                    // The device reports CONNECTED but no observable is held here, so the
                    // disconnect trigger is fired.
                    Log.w(TAG, "connectionObservable state is empty");
                    onDisBleConnect();
                } else if (isConnected()) {
                    // Already connected through the held observable, so the countdown stops and
                    // success is broadcast at once without rediscovering services. When the
                    // observable exists but the device is not yet CONNECTED, neither branch runs
                    // and the countdown keeps going.
                    Log.w(TAG, "connectionObservable state is not empty");
                    if (timerSubscription != null) {
                        timerSubscription.unsubscribe();
                    }
                    Intent intent = new Intent(MainApplication.getInstance().getConnectMessage());
                    intent.putExtra("connect_message", "connect successful");
                    mReactApplicationContext.sendBroadcast(intent);
                    Log.w(TAG, "the current in the connection state");
                }
            }
        }
    }

    /**
     * Completes the connection through takeUntil, which unsubscribes it and, through
     * doOnUnsubscribe, resets connectionObservable to null.
     */
    public static void onDisBleConnect() {
        if (disconnectTriggerSubject != null) {
            disconnectTriggerSubject.onNext(null);
        }
    }

    /**
     * True only when a device was looked up and its current state is CONNECTED. Any other state,
     * or a null device, counts as not connected.
     */
    private static boolean isConnected() {
        if (rxBleDevice != null) {
            if (rxBleDevice.getConnectionState().equals(RxBleConnection.RxBleConnectionState.CONNECTED)) {
                Log.w(TAG, "devices status ...connected");
                return true;
            } else {
                Log.w(TAG, "devices status ...disconnected");
                return false;
            }
        } else {
            Log.w(TAG, "devices status ...disconnected");
            return false;
        }
    }

    /**
     * Walks every characteristic of every discovered service, not only the service whose UUID
     * matches SERVICE. Each matching characteristic opens its own notification stream by
     * subscribing to connectionObservable again, which the sharing adapter routes to the existing
     * link. The availability flags are fields of this one subscriber instance.
     */
    private static void onDiscoverServices(Observable<RxBleDeviceServices> rxBleDeviceServicesObservable) {
        rxBleDeviceServicesObservable.subscribe(new Action1<RxBleDeviceServices>() {
            boolean isAvailableService = false;
            boolean isAvailable8001 = false;
            boolean isAvailable8002 = false;

            @Override
            public void call(RxBleDeviceServices rxBleDeviceServices) {
                List<BluetoothGattService> list = rxBleDeviceServices.getBluetoothGattServices();
                for (BluetoothGattService bt : list) {
                    Log.i(TAG, "service----->>>" + bt.getUuid());
                    if (bt.getUuid().equals(BlueToothUUID.SERVICE)) {
                        isAvailableService = true;
                        Log.e(TAG, "enable --->>6006-service");
                    }
                    for (BluetoothGattCharacteristic btg : bt.getCharacteristics()) {
                        Log.w(TAG, CheckBlueToothCharacter.describeProperties(btg) + ":" + btg.getUuid());
                        // Heart-rate packets go to JavaScript as "Health" events carrying their
                        // hex text. Nothing is set up if the connection field is already null by
                        // the time discovery finishes.
                        if (btg.getUuid().equals(BlueToothUUID.HEART_RATE_MEASUREMENT)) {
                            if (connectionObservable != null) {
                                Log.i(TAG, "enable --->>heart rate-characteristic");
                                // setupNotification emits one inner Observable per setup, and the
                                // identity flatMap flattens it so each packet arrives as a byte
                                // array, delivered on the main thread.
                                connectionObservable
                                        .flatMap(new Func1<RxBleConnection, Observable<Observable<byte[]>>>() {
                                            @Override
                                            public Observable<Observable<byte[]>> call(RxBleConnection rxBleConnection) {
                                                return rxBleConnection.setupNotification(BlueToothUUID.HEART_RATE_MEASUREMENT);
                                            }
                                        })
                                        .doOnNext(new Action1<Observable<byte[]>>() {
                                            @Override
                                            public void call(Observable<byte[]> notificationObservable) {
                                                Log.i(TAG, "Notifications has been set up in heart rate");
                                            }
                                        })
                                        .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                            @Override
                                            public Observable<byte[]> call(Observable<byte[]> observable) {
                                                return observable;
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<byte[]>() {
                                            @Override
                                            public void call(byte[] bytes) {
                                                Log.i(TAG, ">>>>>收到数据：开始对react native 发送出去:" + HexString.bytes2HexString(bytes));
                                                MainApplication.reactApplicationContext
                                                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                                        .emit("Health", HexString.bytes2HexString(bytes));
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                Log.i(TAG, throwable.toString());
                                            }
                                        });
                            }
                        }
                        // Connection success is declared here: once notifications on
                        // CHARACTERISTIC_2 are set up, the countdown is cancelled and "connect
                        // successful" is broadcast.
                        if (btg.getUuid().equals(BlueToothUUID.CHARACTERISTIC_2)) {
                            isAvailable8002 = true;
                            Log.e(TAG, "enable --->>8002-characteristic");
                            if (connectionObservable != null) {
                                connectionObservable
                                        .flatMap(new Func1<RxBleConnection, Observable<Observable<byte[]>>>() {
                                            @Override
                                            public Observable<Observable<byte[]>> call(RxBleConnection rxBleConnection) {
                                                return rxBleConnection.setupNotification(BlueToothUUID.CHARACTERISTIC_2);
                                            }
                                        })
                                        .doOnNext(new Action1<Observable<byte[]>>() {
                                            @Override
                                            public void call(Observable<byte[]> notificationObservable) {
                                                Log.i(TAG, "---->>>可以发送数据了");
                                                Log.i(TAG, "Notifications has been set up");

                                                // doOnNext fires once per setup, before any packet
                                                // arrives, so success means the link can already
                                                // exchange data, not just that it is open.
                                                if (timerSubscription != null) {
                                                    timerSubscription.unsubscribe();
                                                }
                                                // 连接成功了，发送出去
                                                Intent intent = new Intent(MainApplication.getInstance().getConnectMessage());
                                                intent.putExtra("connect_message", "connect successful");
                                                mReactApplicationContext.sendBroadcast(intent);
                                            }
                                        })
                                        .flatMap(new Func1<Observable<byte[]>, Observable<byte[]>>() {
                                            @Override
                                            public Observable<byte[]> call(Observable<byte[]> observable) {
                                                return observable;
                                            }
                                        })
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<byte[]>() {
                                            @Override
                                            public void call(byte[] bytes) {
                                                Log.i(TAG, ">>>>>收到数据：开始对react native 发送出去:" + HexString.bytes2HexString(bytes));
                                                // Two exact hex strings become an "EndClock" event
                                                // with no payload, and every other packet goes out
                                                // as a "Data" event with its hex text. The match is
                                                // on the whole string, so a packet holding either
                                                // value plus extra bytes is sent as data.
                                                if (HexString.bytes2HexString(bytes).equals("FF")
                                                        || HexString.bytes2HexString(bytes).equals("6FE8820100018F")) {
                                                    MainApplication.reactApplicationContext
                                                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                                            .emit("EndClock", null);
                                                    Log.i(TAG, "收到FF");
                                                } else {
                                                    MainApplication.reactApplicationContext
                                                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                                            .emit("Data", HexString.bytes2HexString(bytes));
                                                }
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                Log.i(TAG, throwable.toString());
                                            }
                                        });
                            } else {
                                Log.w(TAG, "开启8002---connectionObservable对象为空");
                            }
                        }
                        // CHARACTERISTIC_1 is only noted here. sendCommands writes to it, and no
                        // notification is set up for it.
                        if (btg.getUuid().equals(BlueToothUUID.CHARACTERISTIC_1)) {
                            isAvailable8001 = true;
                            Log.e(TAG, "enable --->>8001-characteristic");
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Discovery errors are only logged. The countdown keeps running and will still
                // broadcast "other".
                Log.i(TAG, throwable.toString());
            }
        });
    }

    /**
     * Writes the command to CHARACTERISTIC_1 over the shared link after HexString.hexToBytes turns
     * the hex text into bytes, and logs the confirmed value on the main thread. A null or empty
     * code returns before anything is sent. With no connection held, the command is dropped and a
     * rescan for the last MAC starts, so callers must send it again after reconnecting.
     */
    public static void sendCommands(final String code) {
        if (code == null || code.equals("")) {
            Log.e(TAG, "8001本地没有mac地址...不发送数据");
            return;
        }
        if (connectionObservable != null) {
            connectionObservable.
                    flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> call(RxBleConnection connection) {
                            return connection.writeCharacteristic(BlueToothUUID.CHARACTERISTIC_1, HexString.hexToBytes(code));
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] bytes) {
                    Log.e(TAG, "Characteristic value confirmed:" + HexString.bytes2HexString(bytes));
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Log.e(TAG, throwable.toString() + "发送失败!!!");
                }
            });
        } else {
            Log.w(TAG, "8001---connectionObservable对象为空...重新扫描设备");
            ScanDevicesAndConnect.scanAndConnect(localMac);
        }
    }

    /**
     * Same flow as sendCommands, but the bytes go to CHARACTERISTIC_2, the characteristic whose
     * notifications feed the Data and EndClock events.
     */
    public static void send03Commands(final String code) {
        if (code == null || code.equals("")) {
            Log.e(TAG, "8002本地没有mac地址...不发送数据");
            return;
        }
        if (connectionObservable != null) {
            connectionObservable.
                    flatMap(new Func1<RxBleConnection, Observable<byte[]>>() {
                        @Override
                        public Observable<byte[]> call(RxBleConnection connection) {
                            return connection.writeCharacteristic(BlueToothUUID.CHARACTERISTIC_2, HexString.hexToBytes(code));
                        }
                    }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<byte[]>() {
                @Override
                public void call(byte[] bytes) {
                    Log.e(TAG, "03 Characteristic value confirmed:" + HexString.bytes2HexString(bytes));
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    Log.e(TAG, "发送03失败!!!" + throwable.toString());
                }
            });
        } else {
            Log.w(TAG, "8002---connectionObservable对象为空");
            ScanDevicesAndConnect.scanAndConnect(localMac);
        }
    }
}
