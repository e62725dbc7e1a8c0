/*
 * A ContentProvider backed by four SQLite tables and registered under three authorities, so the
 * app's queries for contacts, SMS and the call log reach it. table picks the table from the URI,
 * and query narrows the rows by an id or a number taken from the path. insert, update and delete
 * pass straight through, and tests build rows with row().
 */
package cn.torrozo.mmwatch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

/**
 * The phone's contacts, SMS and call log: one provider over an in-memory database, registered
 * for the authorities that the app reads.
 */
public class PhoneData extends ContentProvider {
    private SQLiteDatabase db;

    public static PhoneData register() {
        PhoneData data = new PhoneData();
        data.onCreate();
        // One instance serves all three authorities; onCreate is called by hand because no system
        // starts this provider.
        for (String authority : new String[]{"com.android.contacts", "sms", "call_log"}) {
            ShadowContentResolver.registerProviderInternal(authority, data);
        }
        return data;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database that disappears along with this object.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table contacts (_id integer primary key, display_name text)");
        db.execSQL("create table phones (_id integer primary key, contact_id integer, data1 text, display_name text)");
        db.execSQL("create table sms (_id integer primary key, address text, person text, body text, date text, type integer, read integer)");
        db.execSQL("create table calls (_id integer primary key, number text, type integer, new integer)");
        return true;
    }

    private static String table(Uri uri) {
        switch (uri.getAuthority()) {
            case "sms": return "sms";
            case "call_log": return "calls";
            default: return uri.getPathSegments().get(0).equals("contacts") ? "contacts" : "phones";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // A contact URI with an id replaces the caller's selection with that id, so contacts/7
        // reads only the row with _id 7.
        if (table(uri).equals("contacts") && path.size() > 1) {
            selection = "_id = ?";
            args = new String[]{path.get(1)};
        } else if (path.size() > 3) { // data/phones/filter/<number>
            selection = "data1 = ?";
            args = new String[]{path.get(3)};
        }
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the URI, or -1 when SQLite rejects the row.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    /**
     * Arguments alternate key and value: row("type", 1, "read", 0) stores "1" and "0", which the
     * integer columns take as numbers. A null value becomes the text "null", and an odd number of
     * arguments throws.
     */
    public static ContentValues row(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return values;
    }
}
