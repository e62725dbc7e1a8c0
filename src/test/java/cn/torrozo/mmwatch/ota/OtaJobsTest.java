/*
 * Covers firmware updates: downloading a file over HTTP, then handing it to the DFU service once a
 * device named "W04 Dfu" advertises. setUp serves FIRMWARE at /W04X.zip from a local HttpServer
 * and switches Bluetooth on; tearDown stops the server. The DFU service's progress and errors are
 * fed back as local broadcasts, which settle the OTA promise.
 */
package cn.torrozo.mmwatch.ota;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.torrozo.mmwatch.JsBridge;
import cn.torrozo.mmwatch.MainActivity;
import cn.torrozo.mmwatch.Watch;
import cn.torrozo.mmwatch.ble.BLEModel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

import static cn.torrozo.mmwatch.JsBridge.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class OtaJobsTest {
    /**
     * The bytes the server returns; downloads are compared with them byte for byte.
     */
    private static final byte[] FIRMWARE = {'P', 'K', 3, 4, 1, 2, 3};
    private static final String DFU_MAC = "D0:11:22:33:44:55";
    private HttpServer server;
    private String base;
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is served; any other path, such as /none.zip, gets the HttpServer's 404.
        server.createContext("/W04X.zip", exchange -> {
            exchange.sendResponseHeaders(200, FIRMWARE.length);
            exchange.getResponseBody().write(FIRMWARE);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        adapter = Watch.bluetoothOn(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The DFU start that the app asked Android for, once the Dfu watch was seen. */
    private Intent dfuStarted() throws InterruptedException {
        Watch.advertise(adapter, DFU_MAC, "W04 Dfu", -50);
        Intent[] started = new Intent[1];
        assertTrue(await(3, () -> (started[0] = shadowOf(app).getNextStartedService()) != null));
        assertEquals(DfuService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(DFU_MAC, started[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        return started[0];
    }

    private void dfuReports(Intent report) throws InterruptedException {
        // Reports carry the DFU device's address, which is how the app matches them to its update.
        LocalBroadcastManager.getInstance(app).sendBroadcast(report.putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, DFU_MAC));
        // A 0.2 s pause that lets the receiver handle the report before the test asserts.
        await(0.2, () -> false);
    }

    @Test
    public void firmwareIsDownloadedAndSentToTheWatch() throws Exception {
        JsBridge bridge = JsBridge.started(false);
        BLEModel ble = bridge.module("BLEModel");

        JsBridge.Result missing = bridge.promise("downloadFileWithUrlString");
        ble.downloadFileWithUrlString(base + "/none.zip", missing.promise);
        assertTrue(await(5, () -> missing.settled != null));
        // A missing file rejects the download with "download error".
        assertEquals("download error", missing.value);

        JsBridge.Result download = bridge.promise("downloadFileWithUrlString");
        ble.downloadFileWithUrlString(base + "/W04X.zip", download.promise);
        assertTrue(await(5, () -> download.settled != null));
        // The resolved value is the saved file's path, and that path is then passed to
        // OTAWithFilePath.
        String path = (String) download.value;
        assertArrayEquals(FIRMWARE, Files.readAllBytes(new File(path).toPath()));

        JsBridge.Result ota = bridge.promise("OTAWithFilePath");
        ble.OTAWithFilePath(path, ota.promise);
        assertEquals(path, dfuStarted().getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        dfuReports(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, 42));
        // Each progress percentage is passed on to JS under "Progress".
        assertEquals(Arrays.asList((Object) 42), bridge.data("Progress"));
        dfuReports(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        // PROGRESS_COMPLETED resolves the OTA promise with "upgrade successful".
        assertEquals("upgrade successful", ota.value);

        JsBridge.Result failed = bridge.promise("OTAWithFilePath");
        ble.OTAWithFilePath(path, failed.promise);
        dfuReports(new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, 133)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        // An error broadcast rejects the pending OTA promise.
        assertEquals("reject", failed.settled);

        TestScheduler time = new TestScheduler();
        // Here the IO scheduler is swapped, not the computation one: that is where the wait for
        // the DFU device is timed.
        RxJavaHooks.setOnIOScheduler(scheduler -> time);
        try {
            JsBridge.Result unseen = bridge.promise("OTAWithFilePath");
            ble.OTAWithFilePath(path, unseen.promise);
            // No DFU device advertises, so 30 virtual seconds end the search and the promise
            // rejects with "no Dfu device found".
            time.advanceTimeBy(30, TimeUnit.SECONDS);
            assertTrue(await(3, () -> unseen.settled != null));
            assertEquals("no Dfu device found", unseen.args[1]);
        } finally {
            RxJavaHooks.reset();
        }
        bridge.context.onHostDestroy();
    }

    @Test
    public void otaScreenDownloadsFromTheGivenAddressAndStartsDfu() throws Exception {
        // The update screen takes its URL from the "downloadAddress" extra, downloads it, and
        // starts DFU with the saved file.
        Robolectric.buildActivity(OtaActivity.class,
                new Intent(app, OtaActivity.class).putExtra("downloadAddress", base + "/W04X.zip")).setup();
        Intent dfu = dfuStarted();
        File zip = new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(zip.toPath()));
    }

    @Test
    public void dfuNotificationOpensTheApp() {
        // Tapping the DFU notification opens this activity, which starts the main screen and
        // finishes itself.
        DfuNotificationActivity activity = Robolectric.buildActivity(DfuNotificationActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
