/*
 * Downloads a firmware package over HTTP to external storage, then flashes it to a watch by
 * Bluetooth DFU, reporting back to React Native through promises and events. A single shared
 * instance comes from getInstance, and initOta must run first: it stores the React context and
 * file promise, registers the DFU progress listener and starts the download thread.
 * OTAWithFilePath then scans for a BLE device whose name contains "Dfu" and starts the DFU service
 * on the first match, while a 30-second timer rejects the OTA promise if no match appears. The
 * listener settles that promise on completion, abort or error and emits each progress percentage
 * as a "Progress" event; closeOta unregisters it.
 */
package cn.torrozo.mmwatch.ota.utils;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.torrozo.mmwatch.MainApplication;
import cn.torrozo.mmwatch.ota.DfuService;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.polidea.rxandroidble.RxBleScanResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class OtaModel {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static OtaModel otaModel;
    private final String TAG = "OtaActivity";
    private ReactContext reactContext;
    /**
     * Promise of the current flashing run, set by OTAWithFilePath and settled by the scan timer,
     * the scan error handler or the DFU listener. A later call replaces it, so only the newest
     * caller hears the outcome.
     */
    private Promise OTAPromise;

    /**
     * The two subscriptions are linked: unsubscribing the scan also unsubscribes the timer, and
     * the timer's unsubscribe clears both fields, so a null scanSubscription means no scan is
     * running.
     */
    private Subscription scanSubscription;
    private Subscription timerSubscription;
    private String downloadAddress;
    private Promise filePromise;

    /**
     * Chooses how scanDevices hands the file to DFU: 0 passes it as a zip, and any other value is
     * passed as the bin/hex type.
     */
    private int mFileType = 0;
    /**
     * Path of the last downloaded package, set only after the whole body was written.
     */
    private String mFilePath;

    /**
     * The second null check inside the lock means two threads racing on the first call still end
     * up with one instance.
     */
    public static OtaModel getInstance() {
        if (otaModel == null) {
            synchronized (OtaModel.class) {
                if (otaModel == null) {
                    otaModel = new OtaModel();
                }
            }
        }
        return otaModel;
    }

    /**
     * Must be called before OTAWithFilePath, because scanDevices and sendPercent use the stored
     * reactContext. The listener is registered against the current activity, so an activity must
     * exist at this point.
     */
    public void initOta(ReactContext reactContext, String downloadAddress, Promise filePromise) {
        this.reactContext = reactContext;
        this.downloadAddress = downloadAddress;
        this.filePromise = filePromise;
        DfuServiceListenerHelper.registerProgressListener(reactContext.getCurrentActivity(), mDfuProgressListener);
        startDownloadFiles();
    }

    /**
     * The null checks make this a no-op before initOta has run or once no activity is current.
     */
    public void closeOta() {
        if (null != mDfuProgressListener && null != reactContext && null != reactContext.getCurrentActivity()) {
            DfuServiceListenerHelper.unregisterProgressListener(reactContext.getCurrentActivity(), mDfuProgressListener);
        }
    }

    /**
     * Runs on its own thread because the HttpURLConnection calls block, so filePromise is settled
     * from that thread. A non-200 response rejects without touching the file, and any exception
     * while connecting or writing rejects with that exception.
     */
    private void startDownloadFiles() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "start download application.zip url : " + downloadAddress);
                URL url = null;
                OutputStream output = null;
                InputStream input = null;
                HttpURLConnection connection = null;
                try {
                    url = new URL(downloadAddress);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    // Only HTTP 200 counts as success; a 404, for example, goes straight to the
                    // reject branch.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String filePath = Environment.getExternalStorageDirectory() + "";
                        // Download the file to the sd card
                        String location = filePath + "/REACT_OTA_FILE/W04X.zip";
                        File file = new File(location);
                        // If there is an existing file, delete the file first!
                        if (file.exists()) {
                            file.delete();
                        }
                        input = connection.getInputStream();
                        String dir = filePath + "/REACT_OTA_FILE";
                        File dirFile = new File(dir);
                        // The result of mkdir is ignored; when the directory already exists it
                        // returns false and the download carries on.
                        dirFile.mkdir();
                        file.createNewFile();
                        output = new FileOutputStream(file);
                        // Copies in 4096-byte chunks. read returns -1 at end of stream, and the
                        // last chunk can be shorter than the buffer, which is why write is given
                        // len.
                        byte[] buffer = new byte[4 * 1024];
                        int len;
                        while ((len = input.read(buffer)) != -1) {
                            output.write(buffer, 0, len);
                        }
                        output.flush();
                        mFilePath = file.getPath();
                        Log.i(TAG, "download application.zip successful !!!");
                        filePromise.resolve(mFilePath);
                    } else {
                        Log.i(TAG, "network error...");
                        filePromise.reject("download error", "download error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    filePromise.reject("download error", "download error", e);
                } finally {
                    // Closes the output before the input, and disconnects the connection after the
                    // streams even when closing one of them threw.
                    try {
                        if (null != output) {
                            output.close();
                        }
                        if (null != input) {
                            input.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        filePromise.reject("download error", "download error", e);
                    }
                    if (null != connection) {
                        connection.disconnect();
                    }
                }
            }
        };

        Thread downloadThread = new Thread(runnable);
        downloadThread.start();
    }

    public void OTAWithFilePath(String filePath, Promise promise) {
        OTAPromise = promise;
        // A null promise starts no scan and leaves nothing to settle.
        if (OTAPromise != null) {
            scanDevices(filePath);
        }
    }

    public void stopScan() {
        // Unsubscribing runs the scan's doOnUnsubscribe, which clears scanSubscription and also
        // cancels the timeout timer.
        if (null != scanSubscription) {
            scanSubscription.unsubscribe();
        }
    }

    private void scanDevices(final String filePath) {
        if (null != scanSubscription) {
            // Unsubscribing clears both subscriptions, so this call starts a fresh scan for the new
            // promise.
            scanSubscription.unsubscribe();
            scanDevices(filePath);
        } else {

            // Scan device timer
            if (timerSubscription == null)
                timerSubscription = Observable
                        .timer(30000, TimeUnit.MILLISECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnUnsubscribe(new Action0() {
                            @Override
                            public void call() {
                                // Clearing both fields lets the next scan build a fresh timer,
                                // because a timer is only created while timerSubscription is null.
                                scanSubscription = null;
                                timerSubscription = null;
                            }
                        }).subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                // When scanning is not over at the end of the timer, no Dfu device was found
                                Log.i(TAG, "timerSubscription-------unSubscribe");
                                // Reached 30000 ms (30 s) after the scan began, and only if no
                                // match stopped the scan first, since stopping the scan cancels
                                // this timer.
                                OTAPromise.reject("Scan error", "no Dfu device found");
                                if (null != scanSubscription) {
                                    scanSubscription.unsubscribe();
                                }
                                if (null != timerSubscription) {
                                    timerSubscription.unsubscribe();
                                }
                            }
                        });

            // Scanning runs on a new thread and results arrive on the main thread. doOnUnsubscribe
            // clears the field and cancels the timer, so stopping the scan for any reason (a
            // match, stopScan or a restart) also stops the 30-second timeout.
            scanSubscription = MainApplication.getRxBleClient(reactContext.getCurrentActivity()).scanBleDevices()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnUnsubscribe(new Action0() {
                        @Override
                        public void call() {
                            scanSubscription = null;
                            if (timerSubscription != null) {
                                timerSubscription.unsubscribe();
                            }
                        }
                    })
                    .subscribe(new Action1<RxBleScanResult>() {
                        @Override
                        public void call(RxBleScanResult scanResult) {
                            Log.i(TAG, "RxBleScanResult:" + scanResult.getBleDevice().getName());
                            // Null and empty names are skipped before the case-sensitive "Dfu"
                            // test. stopScan runs at once, so later results cannot start a second
                            // DFU run.
                            if (scanResult.getBleDevice().getName() != null && !scanResult.getBleDevice().getName().equals("") && scanResult.getBleDevice().getName().contains("Dfu")) {
                                stopScan();
                                //  After scanning the device, create the upgrade parameters and start the upgrade
                                final DfuServiceInitiator starter = new DfuServiceInitiator(scanResult.getBleDevice().getMacAddress())
                                        .setDeviceName("DEVICE_OTA")
                                        .setKeepBond(true);
                                Log.e(TAG,"filePath:"+filePath);
                                // Type 0 is a ZIP package; other types are BIN or HEX
                                if (mFileType == 0) {
                                    starter.setZip(Uri.fromFile(new File(filePath)),filePath);
                                } else {
                                    starter.setBinOrHex(mFileType, filePath).setInitFile(filePath);
                                }
                                // Progress and outcome of this run come back through
                                // mDfuProgressListener, registered in initOta, not through this
                                // scan callback.
                                starter.start(reactContext.getCurrentActivity(), DfuService.class);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e(TAG, "Scan error:" + throwable.toString());
                            // Scan failures reject with the code "Scan error" and pass the
                            // throwable on to JS.
                            OTAPromise.reject("Scan error", throwable);
                        }
                    });
        }
    }

    /**
     * The adapter supplies empty defaults. Only completion, abort and error settle OTAPromise;
     * progress is forwarded to JS, and the remaining callbacks only log.
     */
    private DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            Log.w(TAG, "onDfuCompleted:" + deviceAddress);
            if (OTAPromise != null) {
                OTAPromise.resolve("upgrade successful");
            }
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            Log.w(TAG, "onDfuAborted:" + deviceAddress);
            if (OTAPromise != null) {
                OTAPromise.reject("aborted", "upgrade aborted");
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);
            Log.w(TAG, "onError:" + deviceAddress + "," + error + "," + errorType + "," + message);
            if (OTAPromise != null) {
                // DFU errors reject with the same "Scan error" code as scan failures, so the
                // message is what carries the DFU detail to JS.
                OTAPromise.reject("Scan error", message);
            }
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            Log.w(TAG, "onProgressChanged:" + deviceAddress + "," + percent + "%," + speed + "," + avgSpeed + "," + currentPart + "," + partsTotal);
            sendPercent(percent);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            super.onDfuProcessStarted(deviceAddress);
            Log.w(TAG, "onDfuProcessStarted:" + deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            super.onDeviceDisconnected(deviceAddress);
            Log.w(TAG, "onDeviceDisconnected:" + deviceAddress);
        }

    };

    /**
     * Goes through RCTDeviceEventEmitter, so JS listens for the event name "Progress" to receive
     * each value.
     */
    private void sendPercent(int percent) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("Progress", percent);
    }
}
