/*
 * Drives the BLE module through a started bridge against Robolectric's Bluetooth shadows, which
 * stand in for the watch: scans, connections to the GATT a watch exposes, command writes,
 * notifications and the Bluetooth and location prompts. setUp runs before each test and gives it
 * the adapter switched on and a fresh bridge; tearDown stops any scan and destroys the host. Tests
 * that hinge on timeouts swap RxJava's computation scheduler, and in one case the IO scheduler,
 * for a TestScheduler through RxJavaHooks, and reset the hooks in a finally block so the next test
 * runs on real schedulers. Each promise's outcome is read from its JsBridge.Result: settled holds
 * "resolve" or "reject", and value holds what it carried.
 */
package cn.torrozo.mmwatch.ble;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import cn.torrozo.mmwatch.JsBridge;
import cn.torrozo.mmwatch.Watch;
import cn.torrozo.mmwatch.utils.BlueToothStateChangeListener;
import cn.torrozo.mmwatch.utils.BlueToothUUID;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import rx.schedulers.TestScheduler;

import static cn.torrozo.mmwatch.JsBridge.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class BleJobsTest {
    /**
     * The address of the watch in the connect tests; the watchdog test reuses it for its watch
     * that never gets ready.
     */
    private static final String MAC = "C0:11:22:33:44:55";
    private JsBridge bridge;
    private BLEModel ble;
    private BluetoothAdapter adapter;
    /**
     * The Client Characteristic Configuration descriptor, which characteristic() adds to every
     * notifying characteristic.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private Activity activity;
    /**
     * Reassigned by each watchAnswers call, so after a reconnect they point at the newest GATT's
     * characteristics, the ones the app writes to.
     */
    private BluetoothGattCharacteristic c1, c2, hr;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on before the bridge starts; tests that need it off turn the
        // adapter off themselves.
        adapter = Watch.bluetoothOn(app);
        bridge = JsBridge.started(false);
        activity = bridge.activity;
        ble = bridge.module("BLEModel");
    }

    @After
    public void tearDown() {
        ble.stopScan();
        bridge.context.onHostDestroy();
    }

    private BluetoothAdapter.LeScanCallback scanCallback() throws InterruptedException {
        return Watch.scanCallback(adapter);
    }

    @Test
    public void scanSendsFilteredDevicesStrongestFirst() throws Exception {
        JsBridge.Result result = bridge.promise("scanWithFilterArray");
        ble.scanWithFilterArray(JavaOnlyArray.of("W04"), result.promise);
        // Checked straight after the call, with no wait: the promise resolves as soon as the scan
        // starts, before any device is seen.
        assertEquals("resolve", result.settled);
        Watch.advertise(adapter, "C0:00:00:00:00:01", "W04 far", -80);
        Watch.advertise(adapter, "C0:00:00:00:00:02", "W04 near", -40);
        Watch.advertise(adapter, "C0:00:00:00:00:03", "Other", -30);
        // Devices reach JS in batches, after the callback has returned, so the test polls for up
        // to 5 s.
        assertTrue(await(5, () -> !bridge.data("Device").isEmpty()));
        ReadableArray batch = (ReadableArray) bridge.data("Device").get(0);
        assertEquals(2, batch.size());
        assertEquals("W04 near", batch.getMap(0).getString("name"));
        assertEquals("C0:00:00:00:00:02", batch.getMap(0).getString("mac"));
        // RSSI arrives as a string, "-40", not as a number.
        assertEquals("-40", batch.getMap(0).getString("RSSI"));
        assertEquals("W04 far", batch.getMap(1).getString("name"));

        ble.stopScan();
        assertTrue(await(3, () -> shadowOf(adapter).getLeScanCallbacks().isEmpty()));

        // With the adapter off, both scan methods reject at once, without registering a scan
        // callback.
        shadowOf(adapter).setEnabled(false);
        JsBridge.Result off = bridge.promise("scanWithFilterArray");
        ble.scanWithFilterArray(JavaOnlyArray.of("W04"), off.promise);
        assertEquals("reject", off.settled);
        JsBridge.Result plainOff = bridge.promise("scan");
        ble.scan(plainOff.promise);
        assertEquals("reject", plainOff.settled);
    }

    @Test
    public void scanEndsWithItsLastReport() throws Exception {
        TestScheduler time = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> time);
        try {
            ble.scan(bridge.promise("scan").promise);
            // Waits until the scan has registered, so the seconds passed next count from a running
            // scan.
            scanCallback();
            pass(time, 61);
            assertTrue(await(3, () -> shadowOf(adapter).getLeScanCallbacks().isEmpty()));
        } finally {
            RxJavaHooks.reset();
        }
    }

    /**
     * Gives each characteristic read and write permission; a notifying one also gets the CCC
     * descriptor, which is where notifications are switched on.
     */
    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /** The watch's GATT: 6006 with 8001 and 8002, heart rate, then the link comes up. */
    private BluetoothGatt watchAnswers(BluetoothDevice device, boolean allow8002) throws InterruptedException {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertTrue(await(3, () -> !gatts.isEmpty() && !shadowOf(gatts.get(gatts.size() - 1)).isClosed()));
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(BlueToothUUID.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        c1 = characteristic(BlueToothUUID.CHARACTERISTIC_1, BluetoothGattCharacteristic.PROPERTY_WRITE);
        c2 = characteristic(BlueToothUUID.CHARACTERISTIC_2, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        service.addCharacteristic(c1);
        service.addCharacteristic(c2);
        // The standard Heart Rate service UUID, 0x180D.
        BluetoothGattService heart = new BluetoothGattService(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        hr = characteristic(BlueToothUUID.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        heart.addCharacteristic(hr);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).addDiscoverableService(heart);
        // With allow8002 false, the shadow refuses to switch on 8002's notifications, so the
        // connection never finishes its setup.
        if (allow8002) shadowOf(gatt).allowCharacteristicNotification(c2);
        shadowOf(gatt).allowCharacteristicNotification(hr);
        // Has to come last: the app discovers services once the link is up, so they must already
        // be registered by then.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    private BluetoothGatt connect(BluetoothDevice device) throws InterruptedException {
        // result is created first but is handed to the second call; only the promise of the
        // repeated request is checked to resolve.
        JsBridge.Result result = bridge.promise("connectToDevice");
        ble.connectToDevice(device.getAddress(), bridge.promise("connectToDevice").promise);
        // JS asks again while the link is still coming up.
        ble.connectToDevice(device.getAddress(), result.promise);
        BluetoothGatt gatt = watchAnswers(device, true);
        assertTrue(await(5, () -> result.settled != null));
        assertEquals("resolve", result.settled);
        assertEquals("connect successful", result.value);
        return gatt;
    }

    private BluetoothDevice named(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void connectedWatchTakesCommandsSendsDataAndDisconnects() throws Exception {
        // connect returns only after "connect successful", so the state query right after it must
        // already read CONNECTED.
        BluetoothGatt gatt = connect(named(MAC, "W04"));
        JsBridge.Result state = bridge.promise("getPeripheralState");
        ble.getPeripheralState(state.promise);
        assertEquals("CONNECTED", state.value);

        // Commands are hex strings with two characters per byte: "01A2" becomes {0x01, 0xA2}, and
        // "0B0C" becomes {11, 12}.
        ble.writeDataTo8001("01A2");
        assertTrue(await(3, () -> Arrays.equals(new byte[]{1, (byte) 0xA2}, c1.getValue())));
        ble.writeDataTo8002("0B0C");
        assertTrue(await(3, () -> Arrays.equals(new byte[]{11, 12}, c2.getValue())));

        // Notifications from 8002 reach JS as uppercase hex. {0x12, 0xAB} is sent as "12AB" under
        // "Data", while the lone 0xFF goes under "EndClock" and not under "Data".
        notifyValue(gatt, c2, new byte[]{0x12, (byte) 0xAB});
        notifyValue(gatt, c2, new byte[]{(byte) 0xFF});
        // The heart rate bytes {0, 72} become "0048" under "Health" (72 = 0x48).
        notifyValue(gatt, hr, new byte[]{0, 72});
        // Waits on the last two kinds of event; the "Data" list is checked only after they have
        // arrived.
        assertTrue(await(3, () -> bridge.data("Health").size() == 1 && bridge.data("EndClock").size() == 1));
        assertEquals(Arrays.asList("12AB"), bridge.data("Data"));
        assertEquals(Arrays.asList("0048"), bridge.data("Health"));

        ble.disConnectBLE();
        // connectionState is a static field on the listener, so it is polled directly and not
        // through a promise.
        assertTrue(await(3, () -> "DISCONNECTED".equals(BlueToothStateChangeListener.connectionState)));
        // With no link, a command rescans and reconnects to the last address.
        ble.writeDataTo8001("01");
        // The same MAC is advertised again, and the fresh GATT is answered the same way as the
        // first one.
        watchAnswers(Watch.advertise(adapter, MAC, "W04", -50), true);
        assertTrue(await(3, () -> "CONNECTED".equals(BlueToothStateChangeListener.connectionState)));
    }

    /**
     * Sets the value, then calls the app's registered GATT callback directly, as the stack would
     * on a notification.
     */
    private void notifyValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    @Test
    public void connectErrorsReject() throws Exception {
        BluetoothDevice device = named(MAC, "W04");
        JsBridge.Result failed = bridge.promise("connectToDevice");
        ble.connectToDevice(MAC, failed.promise);
        assertTrue(await(3, () -> !shadowOf(device).getBluetoothGatts().isEmpty()));
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The app's own callback is told that the link dropped with an error status before it ever
        // came up.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED);
        assertTrue(await(5, () -> failed.settled != null));
        assertEquals("reject", failed.settled);
        assertEquals("connect error", failed.value);
        // The reject's second argument is the message, and it names the exception that ended the
        // connection.
        assertTrue((String) failed.args[1], ((String) failed.args[1]).contains("BleDisconnectedException"));

        JsBridge.Result empty = bridge.promise("connectToDevice");
        ble.connectToDevice("", empty.promise);
        // An empty address rejects synchronously and starts no scan to look for it.
        assertEquals("reject", empty.settled);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // The link comes up but service discovery fails: the error is handled, not thrown.
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Collects errors that RxJava would otherwise throw as unhandled, so a discovery failure
        // that escapes shows up in the list.
        RxJavaHooks.setOnError(unhandled::add);
        try {
            BluetoothDevice other = named("C0:11:22:33:44:88", "W04");
            ble.connectToDevice(other.getAddress(), bridge.promise("connectToDevice").promise);
            assertTrue(await(3, () -> !shadowOf(other).getBluetoothGatts().isEmpty()));
            // The link comes up, but no services were added, so discovery has nothing to find.
            shadowOf(shadowOf(other).getBluetoothGatts().get(0)).notifyConnection(other.getAddress());
            // The result is ignored: this is a pause of up to 2 s that lets an unhandled error
            // appear before the list is checked to be empty.
            await(2, () -> !unhandled.isEmpty());
            assertEquals(Collections.emptyList(), unhandled);
        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void unknownWatchIsScannedForThenConnected() throws Exception {
        String mac = "C0:11:22:33:44:66";
        JsBridge.Result result = bridge.promise("connectToDevice");
        ble.connectToDevice(mac, result.promise);
        BluetoothDevice device = Watch.advertise(adapter, mac, "W04", -50);
        watchAnswers(device, true);
        assertTrue(await(5, () -> result.settled != null));
        assertEquals("connect successful", result.value);
    }

    /** Lets the seconds pass one by one, as the watchdog's ticks come in real life. */
    private static void pass(TestScheduler time, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            time.advanceTimeBy(1, TimeUnit.SECONDS);
            Thread.sleep(2);
        }
    }

    @Test
    public void watchNeverSeenOrNeverReadyRejects() throws Exception {
        TestScheduler time = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(scheduler -> time);
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate()); // the test's thread drives the time
        try {
            JsBridge.Result unseen = bridge.promise("connectToDevice");
            ble.connectToDevice("C0:11:22:33:44:77", unseen.promise);
            // Makes sure the scan for the unseen address is running before time is passed.
            scanCallback();
            pass(time, 31);
            assertTrue(await(3, () -> unseen.settled != null));
            assertEquals("scan error", unseen.value);

            // 8002's notifications can't be set up: the watchdog rejects.
            BluetoothDevice device = named(MAC, "W04");
            JsBridge.Result stuck = bridge.promise("connectToDevice");
            ble.connectToDevice(MAC, stuck.promise);
            watchAnswers(device, false);
            // A plain 1 s real pause, since the condition never holds; nothing but the watchdog
            // may settle the promise during it.
            await(1, () -> false);
            assertNull(stuck.settled);
            pass(time, 120);
            assertTrue(await(3, () -> stuck.settled != null));
            assertEquals("reject", stuck.settled);
            assertEquals("404", stuck.value);
        } finally {
            RxJavaHooks.reset();
        }
    }

    @Test
    public void checksAndPromptsSettleTheirPromises() throws Exception {
        JsBridge.Result alreadyOn = bridge.promise("openBluetooth");
        ble.openBluetooth(alreadyOn.promise);
        // With the adapter already on, openBluetooth resolves true without showing a prompt.
        assertEquals(true, alreadyOn.value);
        JsBridge.Result on = bridge.promise("checkAndroidBluetoochStatus");
        ble.checkAndroidBluetoochStatus(on.promise);
        assertEquals("ok", on.value);

        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off: the location check resolves false, and the permission check rejects
        // even though Watch.bluetoothOn granted location.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        JsBridge.Result closed = bridge.promise("checkLocationIsOpen");
        ble.checkLocationIsOpen(closed.promise);
        assertEquals(false, closed.value);
        JsBridge.Result permission = bridge.promise("checkLocationPermission");
        ble.checkLocationPermission(permission.promise);
        assertEquals("reject", permission.settled);
        // GPS alone being on is enough for the location check to resolve true.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        JsBridge.Result open = bridge.promise("checkLocationIsOpen");
        ble.checkLocationIsOpen(open.promise);
        assertEquals(true, open.value);

        shadowOf(adapter).setEnabled(false);
        JsBridge.Result off = bridge.promise("checkAndroidBluetoochStatus");
        ble.checkAndroidBluetoochStatus(off.promise);
        assertEquals("reject", off.settled);

        JsBridge.Result allowed = bridge.promise("openBluetooth");
        ble.openBluetooth(allowed.promise);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        // Feeding the activity result through the bridge context is what settles the pending
        // promise.
        bridge.context.onActivityResult(activity, prompt.requestCode, Activity.RESULT_OK, null);
        assertEquals(true, allowed.value);
        JsBridge.Result refused = bridge.promise("openBluetooth");
        ble.openBluetooth(refused.promise);
        // Reuses the first prompt's request code without reading the second prompt, so both
        // requests rely on the same code.
        bridge.context.onActivityResult(activity, prompt.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("reject", refused.settled);

        JsBridge.Result settings = bridge.promise("openLocation");
        ble.openLocation(settings.promise);
        prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, prompt.intent.getAction());
        bridge.context.onActivityResult(activity, prompt.requestCode, Activity.RESULT_CANCELED, null);
        // The settings screen resolves true even when its result is RESULT_CANCELED.
        assertEquals(true, settings.value);
    }
}
