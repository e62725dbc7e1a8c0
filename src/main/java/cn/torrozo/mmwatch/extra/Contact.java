/*
 * React Native module, registered under the name "Contacts", that lets JavaScript pick a phone
 * contact. chooseContacts stores the caller's promise and opens the system contact picker with
 * request code 9898. The constructor registers the module as an activity listener, so the picker's
 * result arrives in onActivityResult. There the chosen contact's name and first phone number are
 * read and returned in a map that resolves the promise; a result with no data rejects it. Only one
 * promise is held at a time, so a second call before a result arrives replaces the first.
 */
package cn.torrozo.mmwatch.extra;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class Contact extends ReactContextBaseJavaModule implements ActivityEventListener {


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.e(TAG, requestCode + ":requestCode----->>>>resultCode:" + resultCode);
        // The listener receives every activity result in the React context, so results for other
        // request codes are ignored here.
        if (requestCode == CHOOSE_CONTACT) {
            if (data != null) {
                WritableMap map = Arguments.createMap();
                String[] result = getPhoneContacts(data.getData());
                map.putString("name", result[0]);
                map.putString("phoneNumber", result[1]);
                map.putString("email", result[1] + "@email.com");
                mPickerPromise.resolve(map);
            } else {
                // A null intent, which the picker returns when no contact is chosen, rejects the
                // pending promise.
                mPickerPromise.reject("error", "error");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    private final String TAG = getClass().getSimpleName();
    private Promise mPickerPromise;
    private static int CHOOSE_CONTACT = 9898;

    public Contact(ReactApplicationContext reactContext) {
        super(reactContext);
        // Without this registration onActivityResult would never be called, and the promise would
        // never settle.
        reactContext.addActivityEventListener(this);
    }


    @ReactMethod
    public void chooseContacts(Promise promise) {
        // Stored so onActivityResult can settle it later.
        mPickerPromise = promise;
        getCurrentActivity().startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CHOOSE_CONTACT);
    }

    /**
     * @param uri
     * @return String[0] 联系人姓名;String[1] 联系人号码
     */
    private String[] getPhoneContacts(Uri uri) {
        Activity activity = getCurrentActivity();

        String[] contact = new String[2];
        //得到ContentResolver对象
        ContentResolver cr = activity.getContentResolver();
        // Queries the URI returned by the picker for all columns.
        Cursor cursor = cr.query(uri, null, null, null, null);
        if (cursor != null) {
            // Only the first row is read.
            cursor.moveToFirst();
            //取得联系人姓名
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            contact[0] = cursor.getString(nameFieldColumnIndex);
            //取得电话号码
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // Looks up the phone rows that belong to the picked contact's id.
            Cursor phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
            if (phone != null) {
                // Only the first phone number is used; if the contact has none, contact[1] stays
                // null.
                if (phone.moveToFirst()) {
                    contact[1] = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }
                phone.close();
            }
            cursor.close();
            return contact;
        } else {
            // Returned when the resolver gives back no cursor.
            return null;
        }

    }


    @Override
    public String getName() {
        return "Contacts";
    }
}
