/*
 * Downloads a firmware zip and flashes it to a watch over Bluetooth. onCreate picks the download
 * address and starts a background thread that saves the file under the app's files directory. Only
 * after a successful download does it post startDfu to the UI thread. That scans for BLE devices
 * for up to 30 seconds and starts DfuService against the first device whose name contains "Dfu".
 * The scan and timer subscriptions null each other out when they are unsubscribed, so both fields
 * are null whenever no scan is running. Progress from the update service is only logged.
 */
package cn.torrozo.mmwatch.ota;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import cn.torrozo.mmwatch.MainApplication;
import cn.torrozo.mmwatch.R;
import cn.torrozo.mmwatch.base.BaseActivity;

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

public class OtaActivity extends BaseActivity {
    private final String TAG = OtaActivity.class.getSimpleName();
    /**
     * Holds the active BLE scan, or null when none is running; its doOnUnsubscribe resets it.
     */
    private Subscription scanSubscription;
    private String downloadAddress = "https://firmware.example/download/W04X_F2.1.zip";
    /**
     * Written by the download thread before startDfu is posted, and read later in the scan
     * callback.
     */
    private String mFilePath;
    /**
     * While this is 0, the update is started from a zip package.
     */
    private int mFileType = 0;
    /**
     * A 30-second limit on the scan; it is null when no limit is pending.
     */
    private Subscription timerSubscription;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener that startDownloadFiles registered, then ends any scan that is
        // still running.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        stopScan();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);
        // The intent may point the download at another address; the fixed one is the default.
        if (getIntent().hasExtra("downloadAddress")) {
            downloadAddress = getIntent().getStringExtra("downloadAddress");
        }
        // The download starts at once, and the firmware update follows only if it succeeds.
        startDownloadFiles();
    }

    private void startDownloadFiles() {
        // Registered before the thread starts, so all of the update service's progress is logged.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
        Runnable networkTask = new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "start download application.zip url : " + downloadAddress);
                InputStream is = null;
                OutputStream os = null;
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(downloadAddress);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.connect();
                    // Any response other than 200 only logs a message; no file is written and no
                    // update starts.
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        String basePath = getFilesDir().getAbsolutePath();
                        String filePath = basePath + "/REACT_OTA_FILE/W04X.zip";
                        File file = new File(filePath);
                        // Any package left from an earlier run is removed first.
                        if (file.exists()) {
                            file.delete();
                        }
                        is = httpURLConnection.getInputStream();
                        File dir = new File(basePath + "/REACT_OTA_FILE");
                        // Creates the directory on the first run; if it already exists, the call
                        // does nothing.
                        dir.mkdir();
                        file.createNewFile();
                        os = new FileOutputStream(file);
                        byte[] bytes = new byte[4096];
                        int len = 0;
                        // Copies in 4096-byte chunks until read returns -1 at the end of the
                        // stream.
                        while ((len = is.read(bytes)) != -1) {
                            os.write(bytes, 0, len);
                        }
                        os.flush();
                        // Set before startDfu is posted, so the scan callback sees the path.
                        mFilePath = file.getPath();
                        // The scan is started from the main thread, where its callbacks and the
                        // timer's callbacks also run, so the subscription fields are only touched
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startDfu();
                            }
                        });
                        Log.i(TAG, "download application.zip successful !!!");
                    } else {
                        Log.i(TAG, "network error...");
                    }
                } catch (Exception e) {
                    // A failed download or write is only printed; there is no retry and no update.
                    e.printStackTrace();
                } finally {
                    // Both streams are closed, and then the connection is released, whether the
                    // download succeeded or not.
                    try {
                        if (os != null) {
                            os.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        };
        new Thread(networkTask).start();
    }

    /**
     * Each callback only logs the update stage for the device address.
     */
    private DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDfuCompleted(String deviceAddress) {
            super.onDfuCompleted(deviceAddress);
            Log.w(TAG, "onDfuCompleted:" + deviceAddress);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            super.onDfuAborted(deviceAddress);
            Log.w(TAG, "onDfuAborted:" + deviceAddress);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);
            Log.w(TAG, "onError:" + deviceAddress + "," + error + "," + errorType + "," + message);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            Log.w(TAG, "onProgressChanged:" + deviceAddress + "," + percent + "%," + speed + "," + avgSpeed + "," + currentPart + "," + partsTotal);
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

    public void stopScan() {
        if (scanSubscription != null) {
            // Unsubscribing runs the scan's doOnUnsubscribe, which nulls the field and cancels the
            // timer.
            scanSubscription.unsubscribe();
        }
    }

    private void scanDevices() {
        // A call made while a scan is running stops that scan and returns without starting a new
        // one.
        if (scanSubscription != null) {
            scanSubscription.unsubscribe();
        } else {
            if (timerSubscription == null) {
                // If no device is found, after 30000 ms the timer unsubscribes the scan, whose
                // hook cancels the timer. The timer's own hook then clears both fields.
                timerSubscription = Observable.timer(30 * 1000L, TimeUnit.MILLISECONDS, Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnUnsubscribe(new Action0() {
                            @Override
                            public void call() {
                                scanSubscription = null;
                                timerSubscription = null;
                            }
                        })
                        .subscribe(new Action1<Long>() {
                            @Override
                            public void call(Long aLong) {
                                Log.i(TAG, "timerSubscription-------unSubscribe");
                                if (scanSubscription != null) {
                                    scanSubscription.unsubscribe();
                                }
                                if (timerSubscription != null) {
                                    timerSubscription.unsubscribe();
                                }
                            }
                        });
            }
            // Runs the scan on a new thread and delivers results on the main thread.
            scanSubscription = MainApplication.getRxBleClient(getApplicationContext()).scanBleDevices()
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
                        public void call(RxBleScanResult rxBleScanResult) {
                            Log.i(TAG,"RxBleScanResult:"+rxBleScanResult.getBleDevice().getName());
                            // Skips devices that advertise no name or an empty name.
                            if (rxBleScanResult.getBleDevice().getName() == null ||
                                    rxBleScanResult.getBleDevice().getName().equals("")) {
                                return;
                            }
                            // The first device whose name contains "Dfu" is the update target.
                            if (rxBleScanResult.getBleDevice().getName().contains("Dfu")) {
                                // The scan is stopped before the update starts, so no second
                                // device can trigger another update.
                                stopScan();
                                // Targets the found device by its MAC address and keeps its bond
                                // after the update.
                                DfuServiceInitiator starter = new DfuServiceInitiator(rxBleScanResult.getBleDevice().getMacAddress())
                                        .setDeviceName("DEVICE_OTA")
                                        .setKeepBond(true);
                                Log.e("OtaActivity", "mFilePath:" + mFilePath);
                                // With mFileType at 0, the downloaded file is passed as a zip,
                                // using its Uri and its path.
                                if (mFileType == 0) {
                                    starter.setZip(Uri.fromFile(new File(mFilePath)), mFilePath);
                                } else {
                                    starter.setBinOrHex(mFileType, mFilePath).setInitFile(mFilePath);
                                }
                                starter.start(OtaActivity.this, DfuService.class);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e("OtaActivity", "Scan error:" + throwable.toString());
                        }
                    });
        }
    }

    /**
     * Only starts the scan; the update itself begins in the scan callback.
     */
    private void startDfu() {
        scanDevices();
    }

}
