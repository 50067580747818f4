// Stand-in for the device's contacts provider (authority com.android.contacts), which the host
// does not have: it keeps the phone and email rows it is given in memory and answers the
// Phone and Email queries of the group editor from them.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[] { "phones", "emails" }) {
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, contact_id INTEGER, "
                    + "display_name TEXT, data1 TEXT, data4 TEXT, is_super_primary INTEGER DEFAULT 0)");
        }
        return true;
    }

    /** content://com.android.contacts/data/phones or .../data/emails */
    private static String table(Uri uri) {
        return uri.getLastPathSegment();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(mDb.insert(table(uri), null, values)));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
