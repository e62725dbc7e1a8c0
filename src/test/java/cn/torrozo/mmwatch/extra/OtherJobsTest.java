/*
 * Exercises the app's other native modules through a started bridge: the contact picker, screen
 * capture sharing, third-party login, the home screen widget's data and the FAQ screen. Contacts
 * come from the test provider that PhoneData.register sets up and fills through row(). The share
 * and login tests read hooks on ShareAction and UMShareAPI. tearDown clears the login profile so a
 * later test sees nobody signed in.
 */
package cn.torrozo.mmwatch.extra;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;

import cn.torrozo.mmwatch.JsBridge;
import cn.torrozo.mmwatch.PhoneData;
import cn.torrozo.mmwatch.activity.FAQActivity;
import cn.torrozo.mmwatch.ble.BLEModel;
import cn.torrozo.mmwatch.otherLogin.OtherLogin;
import cn.torrozo.mmwatch.share.ShareModel;

import com.facebook.react.bridge.ReadableMap;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static cn.torrozo.mmwatch.JsBridge.await;
import static cn.torrozo.mmwatch.PhoneData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsBridge.ShadowArguments.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherJobsTest {
    private Application app;
    private Activity activity;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        bridge = JsBridge.started(false);
        activity = bridge.activity;
    }

    @After
    public void tearDown() {
        UMShareAPI.setProfile(null);
        bridge.context.onHostDestroy();
    }

    @Test
    public void chooseContactsResolvesThePickedContact() {
        PhoneData.register();
        // Contact 7 is given one phone row; contact 8, added later, gets none.
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), row("_id", 7, "display_name", "Ann"));
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), row("contact_id", 7, "data1", "10086"));
        Contact contacts = bridge.module("Contacts");
        JsBridge.Result picked = bridge.promise("chooseContacts");
        contacts.chooseContacts(picked.promise);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The picker is the system pick action on the contacts list; the result Intent carries the
        // chosen contact's URI.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        bridge.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        ReadableMap contact = (ReadableMap) picked.value;
        assertEquals("Ann", contact.getString("name"));
        assertEquals("10086", contact.getString("phoneNumber"));
        assertEquals("10086@email.com", contact.getString("email"));

        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), row("_id", 8, "display_name", "Bob"));
        JsBridge.Result noNumber = bridge.promise("chooseContacts");
        contacts.chooseContacts(noNumber.promise);
        // Reuses the first picker's request code for every later pick.
        bridge.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/8")));
        // A contact with no phone number still resolves, carrying its name.
        assertEquals("Bob", ((ReadableMap) noNumber.value).getString("name"));

        JsBridge.Result cancelled = bridge.promise("chooseContacts");
        contacts.chooseContacts(cancelled.promise);
        bridge.context.onActivityResult(activity, picker.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("reject", cancelled.settled);
    }

    /**
     * Reads the written file and decodes it, so sizes are checked on what was actually saved.
     */
    private static Bitmap png(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void shareSavesTheScreenAndOpensTheBoardWithIt() throws Exception {
        ShareModel share = bridge.module("NativeShare");
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth(), height = root.getHeight();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        share.configTitle("Share to", "Cancel");
        // The 3rd and 4th arguments are the cut's size on the 100 by 100 scale set by the 5th and
        // 6th. A root 480 px wide and 800 px high gives 480*50/100 = 240 by 800*40/100 = 320, with
        // integer division.
        share.cutAndShare(10, 10, 50, 40, 100, 100, "");
        File cut = new File(Environment.getExternalStorageDirectory(), "temp_image/temp_image.png");
        // The board opens only once the capture is written.
        assertTrue(await(3, () -> cut.equals(ShareAction.getOpenedImage())));
        assertTrue(cut.exists());
        Bitmap image = png(cut);
        // The same integer arithmetic as the code under test, so odd root sizes round the same
        // way.
        assertEquals(width * 50 / 100, image.getWidth());
        assertEquals(height * 40 / 100, image.getHeight());

        // show captures the whole root view into a second file and opens the board with that file.
        share.show();
        File whole = new File(Environment.getExternalStorageDirectory(), "W00_PRO/W00_PRO.png");
        assertTrue(await(3, () -> whole.equals(ShareAction.getOpenedImage())));
        assertTrue(whole.exists());
        assertEquals(width, png(whole).getWidth());
    }

    @Test
    public void loginResolvesTheProfileAndRejectsWhenNobodySignsIn() {
        OtherLogin login = bridge.module("OtherLogin");
        JsBridge.Result nobody = bridge.promise("login");
        // With no profile set, nobody signs in and the promise rejects.
        login.login("qqchat", nobody.promise);
        assertEquals("reject", nobody.settled);

        Map<String, String> profile = new HashMap<>();
        profile.put("uid", "u1");
        profile.put("name", "Ann");
        profile.put("gender", "f");
        profile.put("iconurl", "icon");
        UMShareAPI.setProfile(profile);
        JsBridge.Result signedIn = bridge.promise("login");
        login.login("wechat", signedIn.promise);
        // The four profile fields are copied as they stand into the resolved map.
        ReadableMap user = (ReadableMap) signedIn.value;
        assertEquals("u1", user.getString("uid"));
        assertEquals("Ann", user.getString("name"));
        assertEquals("f", user.getString("gender"));
        assertEquals("icon", user.getString("iconurl"));
    }

    @Test
    public void widgetDataIsStoredAndBroadcast() {
        BLEModel ble = bridge.module("BLEModel");
        ble.sendMessageToWidget("1200", "0.9", "56");
        ble.configWidgetUnit("steps", "km", "kcal");
        SharedPreferences widget = app.getSharedPreferences("widget", Context.MODE_PRIVATE);
        // Each value is stored under its own key in the "widget" preferences; units are stored
        // only for the fields checked here and above.
        assertEquals("1200", widget.getString("data_steps", null));
        assertEquals("0.9", widget.getString("data_distance", null));
        assertEquals("56", widget.getString("data_calorie", null));
        assertEquals("km", widget.getString("unit_distance", null));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The data broadcast is sent first and the unit broadcast second, so they are the last two
        // intents in that order.
        Intent data = sent.get(sent.size() - 2);
        assertEquals("ACTION_SYNC_DATA", data.getAction());
        assertEquals("1200", data.getStringExtra("SPORT_STEPS"));
        assertEquals("0.9", data.getStringExtra("SPORT_DISTANCE"));
        Intent units = sent.get(sent.size() - 1);
        assertEquals("WIDGET_CONFIG_LANGUAGE", units.getAction());
        assertEquals("kcal", units.getStringExtra("UNIT_CALORIE"));
    }

    @Test
    public void startFaqOpensTheFaqScreen() {
        ((BLEModel) bridge.module("BLEModel")).startFAQ();
        Intent faq = shadowOf(app).getNextStartedActivity();
        assertEquals(FAQActivity.class.getName(), faq.getComponent().getClassName());
        // The FAQ screen is started from a module, outside any activity, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((faq.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Building the screen from the very Intent the app sent checks that this Intent actually
        // opens it.
        FAQActivity screen = Robolectric.buildActivity(FAQActivity.class, faq).setup().get();
        assertEquals("FAQ", screen.getTitle().toString());
    }
}
