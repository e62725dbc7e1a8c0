/*
 * Runs the app's push and notification code under Robolectric and checks what reaches JavaScript,
 * read back as the bridge's "Notification" data. setUp grants call-log and phone-state permissions
 * and starts a bridge, taking its activity and its BLEModel module. Tests that need the services
 * call startPushServices first, which leaves the PushNotificationService controller in the push
 * field for tearDown to destroy. Each test feeds in calls, SMS rows, EventBus events or
 * hand-posted notifications, waits with notifications(count), and reads every map field as a
 * string.
 */
package cn.torrozo.mmwatch.push;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import cn.torrozo.mmwatch.JsBridge;
import cn.torrozo.mmwatch.MainActivity;
import cn.torrozo.mmwatch.PhoneData;
import cn.torrozo.mmwatch.activity.OnePixActivity;
import cn.torrozo.mmwatch.ble.BLEModel;
import cn.torrozo.mmwatch.eventBus.MessageEvent;
import cn.torrozo.mmwatch.push.services.JobHandleService;
import cn.torrozo.mmwatch.push.services.MyPushMsgService;
import cn.torrozo.mmwatch.push.services.PushNotificationService;
import cn.torrozo.mmwatch.push.services.SubService;

import com.facebook.react.bridge.ReadableMap;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static cn.torrozo.mmwatch.JsBridge.await;
import static cn.torrozo.mmwatch.PhoneData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
public class PushJobsTest {
    private Application app;
    private JsBridge bridge;
    private BLEModel ble;
    private Activity activity;
    /**
     * Set only by startPushServices and left null in tests that never start the services;
     * keepAlive destroys it itself and nulls it so tearDown does not destroy it a second time.
     */
    private ServiceController<PushNotificationService> push;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted for every test before the bridge starts, so code that reads the call log or
        // phone state finds both permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE);
        bridge = JsBridge.started(false);
        activity = bridge.activity;
        ble = bridge.module("BLEModel");
    }

    @After
    public void tearDown() {
        if (push != null) push.destroy();
        // Runs after the service is destroyed and tells the bridge's context that its host is
        // gone.
        bridge.context.onHostDestroy();
    }

    /** startPushService, then Android runs the services that it started. */
    private void startPushServices() {
        ble.startPushService();
        List<String> started = startedServices();
        // startPushService must queue exactly three service starts, SubService and
        // JobHandleService among them; draining the queue here means the next check sees only
        // starts made by onStartCommand.
        assertEquals(3, started.size());
        assertTrue(started.contains(SubService.class.getName()) && started.contains(JobHandleService.class.getName()));
        // Robolectric does not run started services on its own, so the test creates
        // PushNotificationService and delivers one start command with flags 0 and start id 1.
        push = Robolectric.buildService(PushNotificationService.class).create().startCommand(0, 1);
        // MyPushMsgService is started again, and SubService bound to keep the pair alive.
        assertEquals(Arrays.asList(MyPushMsgService.class.getName(), SubService.class.getName()), startedServices());
        // MyPushMsgService is only created; it gets no start command.
        Robolectric.buildService(MyPushMsgService.class).create();
    }

    /**
     * Drains Robolectric's queue of started-service intents, so each call returns only the starts
     * made since the previous call, in the order they were made.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) started.add(intent.getComponent().getClassName());
        return started;
    }

    /**
     * Polls through await (bound 3) until the Notification data holds at least count entries, then
     * returns the whole list, which may hold more than count.
     */
    private List<Object> notifications(int count) throws InterruptedException {
        await(3, () -> bridge.data("Notification").size() >= count);
        return bridge.data("Notification");
    }

    /**
     * Every field is read with getString, so numbers such as counts are compared as "1" or "2".
     */
    private static String field(Object map, String key) {
        return ((ReadableMap) map).getString(key);
    }

    @Test
    public void pushServicesRunInTheForeground() {
        startPushServices();
        Notification notification = shadowOf(push.get()).getLastForegroundNotification();
        assertEquals("Message Notify", notification.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the foreground notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void callsReachJs() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        PhoneData.register();
        // Contact 1 gives number 10086 the name Ann; 10010 has no contact, which is why its name
        // later comes back as the bare number.
        resolver.insert(Uri.parse("content://com.android.contacts/data/phones"),
                row("contact_id", 1, "data1", "10086", "display_name", "Ann"));
        // Type 3 is CallLog.Calls.MISSED_TYPE and new 1 marks it unseen; this single row matches
        // the MISS_CALL count of 1 checked below.
        resolver.insert(Uri.parse("content://call_log/calls"), row("number", "10010", "type", 3, "new", 1));
        startPushServices();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing and then off-hook for a known number must give two maps: CALL with the contact's
        // name, then CALL_END.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "10086");
        List<Object> maps = notifications(2);
        assertEquals("CALL", field(maps.get(0), "type"));
        assertEquals("Ann", field(maps.get(0), "name"));
        assertEquals("CALL_END", field(maps.get(1), "type"));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "10086");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10010");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "10010");
        // Six maps are awaited in all, but only entry 3 (the ringing from 10010, named by its
        // number) and entry 5 (the MISS_CALL) are checked.
        maps = notifications(6);
        assertEquals("10010", field(maps.get(3), "name"));
        Object missed = maps.get(5);
        assertEquals("MISS_CALL", field(missed, "type"));
        assertEquals("1", field(missed, "counts"));
    }

    @Test
    public void newSmsReachesJsCut() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        PhoneData.register();
        StringBuilder longName = new StringBuilder();
        StringBuilder longBody = new StringBuilder();
        // The name is 100 chars and the body 200, longer than the cuts checked below: 84 chars of
        // the name and 114 of the body.
        for (int i = 0; i < 100; i++) longName.append('n');
        for (int i = 0; i < 200; i++) longBody.append('b');
        resolver.insert(Uri.parse("content://com.android.contacts/data/phones"),
                row("contact_id", 1, "data1", "10086", "display_name", longName));
        startPushServices();
        Uri sms = Uri.parse("content://sms/");
        // Two unread inbox rows (type 1, read 0); the map must carry the later row, dated 2000,
        // and counts 2 matches the two unread rows.
        resolver.insert(sms, row("address", "10010", "body", "old", "date", 1000, "type", 1, "read", 0));
        resolver.insert(sms, row("address", "10086", "body", longBody, "date", 2000, "type", 1, "read", 0));
        // The change is signalled only after both rows are in, so a reader of the inbox sees both.
        resolver.notifyChange(sms, null);
        Object map = notifications(1).get(0);
        assertEquals("SMS", field(map, "type"));
        assertEquals(longName.substring(0, 84), field(map, "name"));
        assertEquals(longBody.substring(0, 114), field(map, "context"));
        // The expected time is built the same way, the row's date of 2000 ms formatted in the
        // default time zone, rather than written out.
        assertEquals(new java.text.SimpleDateFormat("yyyyMMdd:HHmmss").format(new java.util.Date(2000)), field(map, "time"));
        assertEquals("2", field(map, "counts"));
    }

    @Test
    public void eventBusNotificationsReachJs() {
        EventBus.getDefault().post(new MessageEvent(MessageEvent.SMS, "Ann", "hi", "20260101:093005", 2));
        EventBus.getDefault().post(new MessageEvent(MessageEvent.SOCIAL_MEDIA, "Line", "Bob", "yo", "20260101:093006", 1));
        // The list is read right after the posts with no await, so these events must reach the
        // bridge's data on the posting thread.
        List<Object> maps = bridge.data("Notification");
        assertEquals(2, maps.size());
        assertEquals("SMS", field(maps.get(0), "type"));
        assertEquals("hi", field(maps.get(0), "context"));
        assertEquals("2", field(maps.get(0), "counts"));
        assertEquals("Line", field(maps.get(1), "whatType"));
        assertEquals("Bob", field(maps.get(1), "name"));
    }

    /**
     * Builds a notification for package pkg with id 1, no tag, the current user and the current
     * time, carrying title and text as its content title and text.
     */
    private static StatusBarNotification posted(Context context, String pkg, String title, String text) {
        Notification notification = new Notification.Builder(context)
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void appNotificationsReachJsWithTheirCounts() throws Exception {
        startPushServices();
        // The listener is created directly and fed notifications by hand, with no system binding.
        MySocialNotification listener = Robolectric.buildService(MySocialNotification.class).create().get();
        listener.onNotificationPosted(posted(app, "com.google.android.gm", "Bob", "mail body"));
        List<Object> maps = notifications(1);
        listener.onNotificationPosted(posted(app, "com.android.calendar", "Meeting", "at ten"));
        listener.onNotificationPosted(posted(app, "com.example.other", "Eve", "ignored"));
        // Three posts, but only two maps are awaited and the second is the calendar one:
        // com.example.other adds nothing.
        maps = notifications(2);
        assertEquals("EMAIL", field(maps.get(0), "type"));
        assertEquals("Bob", field(maps.get(0), "name"));
        assertEquals("mail body", field(maps.get(0), "context"));
        assertEquals("CALENDAR", field(maps.get(1), "type"));
        assertEquals("at ten", field(maps.get(1), "context"));

        // Kept so that its removal can be reported later.
        StatusBarNotification chat = posted(app, "com.tencent.mm", "Ann", "hi");
        listener.onNotificationPosted(chat);
        notifications(3);
        // After a 150 ms pause a second post from the same package and title still gives a map of
        // its own, with counts 2.
        Thread.sleep(150);
        listener.onNotificationPosted(posted(app, "com.tencent.mm", "Ann", "again"));
        maps = notifications(4);
        assertEquals(4, maps.size());
        assertEquals("SOCIAL_MEDIA", field(maps.get(3), "type"));
        assertEquals("WeChat", field(maps.get(3), "whatType"));
        assertEquals("again", field(maps.get(3), "context"));
        assertEquals("2", field(maps.get(3), "counts"));

        // Once the first WeChat notification is removed and 2.5 s pass, the next one starts its
        // count again at 1.
        listener.onNotificationRemoved(chat);
        Thread.sleep(2500);
        listener.onNotificationPosted(posted(app, "com.tencent.mm", "Ann", "new"));
        assertEquals("1", field(notifications(5).get(4), "counts"));
        listener.onDestroy();
    }

    @Test
    public void googleCalendarAndQqLiteNotificationsReachJsAsTheirOwn() throws Exception {
        startPushServices();
        MySocialNotification listener = Robolectric.buildService(MySocialNotification.class).create().get();
        // The Google calendar package maps to CALENDAR just as com.android.calendar does.
        listener.onNotificationPosted(posted(app, "com.google.android.calendar", "Meeting", "at ten"));
        Object calendar = notifications(1).get(0);
        assertEquals("CALENDAR", field(calendar, "type"));
        assertEquals("at ten", field(calendar, "context"));
        assertEquals("1", field(calendar, "counts"));

        listener.onNotificationPosted(posted(app, "com.tencent.mm", "Ann", "hi"));
        // The QQ lite post must report whatType QQ with a count of 1, not added to the WeChat post
        // just before it.
        listener.onNotificationPosted(posted(app, "com.tencent.qqlite", "Bob", "yo"));
        Object qqLite = notifications(3).get(2);
        assertEquals("QQ", field(qqLite, "whatType"));
        assertEquals("Bob", field(qqLite, "name"));
        assertEquals("yo", field(qqLite, "context"));
        assertEquals("1", field(qqLite, "counts"));
        listener.onDestroy();
    }

    @Test
    public void notificationTextIsTakenFromTheTickerAndCut() throws Exception {
        startPushServices();
        MySocialNotification listener = Robolectric.buildService(MySocialNotification.class).create().get();
        StatusBarNotification ticker = posted(app, "com.twitter.android", "title", "text");
        // The ticker wins over title and text: the part before the first ':' is the name and the
        // rest, with its ':' removed, is the context, so "Ann: see: you" gives "Ann" and " see
        // you".
        ticker.getNotification().tickerText = "Ann: see: you";
        listener.onNotificationPosted(ticker);
        Object map = notifications(1).get(0);
        assertEquals("Ann", field(map, "name"));
        assertEquals(" see you", field(map, "context"));

        StringBuilder longName = new StringBuilder();
        StringBuilder longText = new StringBuilder();
        // Twenty of these make 60 bytes; the name comes back as 9 chars, which is 27 bytes, and
        // the text as 174 of its 200 't's.
        for (int i = 0; i < 20; i++) longName.append('名'); // 3 bytes each in UTF-8
        for (int i = 0; i < 200; i++) longText.append('t');
        listener.onNotificationPosted(posted(app, "com.instagram.android", longName.toString(), longText.toString()));
        map = notifications(2).get(1);
        assertEquals(longName.substring(0, 9), field(map, "name"));
        assertEquals(longText.substring(0, 174), field(map, "context"));
        listener.onDestroy();
    }

    @Test
    public void initAndroidNotificationsAsksForListenerAccessOnlyWithoutIt() {
        Intent settings = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "NotificationAccessSettings";
        // Makes the listener-settings intent resolvable, so initAndroidNotifications can start it
        // from the activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(settings, info);
        ble.initAndroidNotifications();
        assertEquals(settings.getAction(), shadowOf(activity).getNextStartedActivity().getAction());

        // Listing this app's MySocialNotification component in enabled_notification_listeners
        // counts as access, so the second call starts no activity.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, MySocialNotification.class).flattenToString());
        ble.initAndroidNotifications();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void keepAlive() {
        startPushServices();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so it is idled after each send before
        // anything is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent onePix = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePixActivity.class.getName(), onePix.getComponent().getClassName());
        ActivityController<OnePixActivity> pixel = Robolectric.buildActivity(OnePixActivity.class, onePix).setup();
        // The one-pixel activity's window must be 1 wide.
        assertEquals(1, pixel.get().getWindow().getAttributes().width);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(pixel.get().isFinishing());

        // Each run of the job starts the service again; low memory tears it down before Android does.
        push.startCommand(0, 2);
        // A second start command, start id 2, still leaves exactly one receiver for screen-off,
        // not one per start.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
        push.get().onLowMemory();
        push.destroy();
        push = null;
        // After the service is destroyed, onStartJob(null) must return false, and the queue read
        // next must show PushNotificationService and SubService started again.
        assertFalse(Robolectric.buildService(JobHandleService.class).create().get().onStartJob(null));
        List<String> restarted = startedServices();
        assertTrue(restarted.contains(PushNotificationService.class.getName()));
        assertTrue(restarted.contains(SubService.class.getName()));
    }
}
