/*
 * Exposes the alarm_group, sms_device and sms_alarm tables of AlarmManagerDB through content URIs,
 * plus joined views of alarms with their devices and groups that only query accepts. A static
 * UriMatcher turns each URI into an int code. query, insert, update and delete switch on that code
 * to pick a table or join and, for id URIs, an _id filter. Every write notifies observers of the
 * given URI and also of the sms_alarm table URI, because the joined alarm views read from all
 * three tables. The data methods are synchronized on the provider, and applyBatch runs a list of
 * operations in one database transaction.
 */
package com.brilavex.usms.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.db.AlarmManagerDB;

import java.util.ArrayList;

public class AlarmManagerProvider extends ContentProvider implements BaseColumns {
    /**
     * Codes come in hundreds per table: the base code is the whole table, +1 is a single row by
     * numeric id, and higher values are joined views that only query handles.
     */
    private static final int ALARM_GROUP = 100;
    private static final int ALARM_GROUP_ID = 101;

    private static final int SMS_DEVICE = 200;
    private static final int SMS_DEVICE_ID = 201;
    private static final int SMS_DEVICE_GROUP = 202;

    private static final int SMS_ALARM = 300;
    private static final int SMS_ALARM_ID = 301;
    private static final int SMS_ALARM_DEVICE_GROUP = 302;
    private static final int SMS_ALARM_GROUPED_BY_AG = 303;

    /**
     * Built once for the class; match returns UriMatcher.NO_MATCH for anything not registered,
     * which every switch sends to its default branch and an IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();
    private AlarmManagerDB alarmManagerDB;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = AlarmManagerContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "alarm_group", ALARM_GROUP);
        matcher.addURI(authority, "alarm_group/#", ALARM_GROUP_ID);

        matcher.addURI(authority, "sms_device", SMS_DEVICE);
        matcher.addURI(authority, "sms_device/#", SMS_DEVICE_ID);
        // Because # matches only digits, sms_device/with_group never matches the id pattern; the
        // same holds for the two named sms_alarm paths.
        matcher.addURI(authority, "sms_device/with_group", SMS_DEVICE_GROUP);

        matcher.addURI(authority, "sms_alarm", SMS_ALARM);
        matcher.addURI(authority, "sms_alarm/#", SMS_ALARM_ID);
        matcher.addURI(authority, "sms_alarm/with_device_group",
                SMS_ALARM_DEVICE_GROUP);
        matcher.addURI(authority, "sms_alarm/grouped_by_ag",
                SMS_ALARM_GROUPED_BY_AG);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; each data method asks it for the database at call time.
        alarmManagerDB = new AlarmManagerDB(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        // Stays null except for the grouped view, since SQLiteQueryBuilder.query treats null as no
        // GROUP BY.
        String groupBy = null;
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case ALARM_GROUP:
                queryBuilder.setTables("alarm_group");
                break;

            case ALARM_GROUP_ID:
                queryBuilder.setTables("alarm_group");
                // The id condition goes in through appendWhere, and SQLiteQueryBuilder ANDs it
                // with the caller's selection, so alarm_group/4 with selection "x=?" returns row 4
                // only if it also satisfies x=?.
                setSelection(queryBuilder, uri);
                break;

            case SMS_DEVICE:
                queryBuilder.setTables("sms_device");
                break;

            case SMS_DEVICE_ID:
                queryBuilder.setTables("sms_device");
                setSelection(queryBuilder, uri);
                break;

            case SMS_DEVICE_GROUP:
                // Inner join, so a device whose alarm_group_id matches no group is left out; each
                // row carries the columns of both tables.
                queryBuilder.setTables("sms_device INNER JOIN alarm_group ON " +
                        "sms_device.alarm_group_id=alarm_group._id");
                break;

            case SMS_ALARM:
                queryBuilder.setTables("sms_alarm");
                break;

            case SMS_ALARM_ID:
                queryBuilder.setTables("sms_alarm");
                setSelection(queryBuilder, uri);
                break;

            case SMS_ALARM_DEVICE_GROUP:
                // Each alarm row carries its device's columns and that device's group's columns;
                // an alarm lacking either partner is dropped by the inner joins.
                queryBuilder.setTables("sms_alarm INNER JOIN sms_device ON " +
                        "sms_alarm.dev_id=sms_device._id INNER JOIN alarm_group ON " +
                        "sms_device.alarm_group_id=alarm_group._id");
                break;

            case SMS_ALARM_GROUPED_BY_AG:
                // Left joins keep every group, even one with no devices or alarms, whose device
                // and alarm columns then come back null.
                queryBuilder.setTables("alarm_group LEFT JOIN sms_device ON " +
                        "alarm_group._id=sms_device.alarm_group_id LEFT JOIN sms_alarm ON " +
                        "sms_device._id=sms_alarm.dev_id");
                // Rows collapse into one per distinct name value, so aggregate expressions in the
                // projection combine the joined rows for each one.
                groupBy = "name";
                break;

            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        final SQLiteDatabase db = alarmManagerDB.getWritableDatabase();
        final Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs,
                groupBy, null, sortOrder);
        // Registers the cursor against the requested URI, so a notifyChange on that URI from the
        // write methods marks it for reloading.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        final ContentResolver resolver = getContext().getContentResolver();
        final SQLiteDatabase db = alarmManagerDB.getWritableDatabase();
        final long id;
        // Only whole-table URIs can insert; id and joined URIs reach the default branch and throw.
        switch (uriMatcher.match(uri)) {
            case ALARM_GROUP:
                // SQLiteDatabase.insert returns the new rowid, or -1 if the row could not be
                // inserted.
                id = db.insert("alarm_group", null, values);
                break;

            case SMS_DEVICE:
                id = db.insert("sms_device", null, values);
                break;

            case SMS_ALARM:
                id = db.insert("sms_alarm", null, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        resolver.notifyChange(uri, null);
        // The sms_alarm URI gets a second notice because the joined alarm views also draw on
        // groups and devices; the equality check avoids notifying it twice when the write went to
        // the sms_alarm table URI itself.
        final Uri smsAlarmUri = AlarmManagerContract.getTableUri("sms_alarm");
        if (!uri.equals(smsAlarmUri))
            resolver.notifyChange(smsAlarmUri, null);
        // The id is appended to the request URI, so inserting through .../sms_device with new
        // rowid 12 returns .../sms_device/12, the form the id branches accept.
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = alarmManagerDB.getWritableDatabase();
        final ContentResolver resolver = getContext().getContentResolver();
        final int rowsUpdated;
        // Whole-table codes pass the caller's selection straight through, where a null selection
        // updates every row; id codes narrow it to one _id with buildSelection.
        switch (uriMatcher.match(uri)) {
            case ALARM_GROUP:
                rowsUpdated = db.update("alarm_group",
                        values, selection, selectionArgs);
                break;

            case ALARM_GROUP_ID:
                rowsUpdated = db.update("alarm_group", values,
                        buildSelection(uri, selection), selectionArgs);
                break;

            case SMS_DEVICE:
                rowsUpdated = db.update("sms_device", values,
                        selection, selectionArgs);
                break;

            case SMS_DEVICE_ID:
                rowsUpdated = db.update("sms_device", values,
                        buildSelection(uri, selection), selectionArgs);
                break;

            case SMS_ALARM:
                rowsUpdated = db.update("sms_alarm", values,
                        selection, selectionArgs);
                break;

            case SMS_ALARM_ID:
                rowsUpdated = db.update("sms_alarm", values,
                        buildSelection(uri, selection), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        // Observers are notified whatever rowsUpdated is, including zero.
        resolver.notifyChange(uri, null);
        final Uri smsAlarmUri = AlarmManagerContract.getTableUri("sms_alarm");
        if (!uri.equals(smsAlarmUri))
            resolver.notifyChange(smsAlarmUri, null);
        return rowsUpdated;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = alarmManagerDB.getWritableDatabase();
        final ContentResolver resolver = getContext().getContentResolver();
        final int rowsDeleted;
        // Same routing as update: a null selection on a whole-table URI removes every row of that
        // table, while id URIs limit the delete to one _id.
        switch (uriMatcher.match(uri)) {
            case ALARM_GROUP:
                rowsDeleted = db.delete("alarm_group",
                        selection, selectionArgs);
                break;

            case ALARM_GROUP_ID:
                rowsDeleted = db.delete("alarm_group",
                        buildSelection(uri, selection), selectionArgs);
                break;

            case SMS_DEVICE:
                rowsDeleted = db.delete("sms_device",
                        selection, selectionArgs);
                break;

            case SMS_DEVICE_ID:
                rowsDeleted = db.delete("sms_device",
                        buildSelection(uri, selection), selectionArgs);
                break;

            case SMS_ALARM:
                rowsDeleted = db.delete("sms_alarm",
                        selection, selectionArgs);
                break;

            case SMS_ALARM_ID:
                rowsDeleted = db.delete("sms_alarm",
                        buildSelection(uri, selection), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }

        resolver.notifyChange(uri, null);
        final Uri smsAlarmUri = AlarmManagerContract.getTableUri("sms_alarm");
        if (!uri.equals(smsAlarmUri))
            resolver.notifyChange(smsAlarmUri, null);
        return rowsDeleted;
    }

    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = alarmManagerDB.getWritableDatabase();
        final ContentProviderResult[] contentProviderResult;
        // Every operation runs inside this one transaction: if any apply throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back all earlier operations
        // of the batch.
        db.beginTransaction();
        try {
            final int size = operations.size();
            contentProviderResult = new ContentProviderResult[size];
            for (int i = 0; i < size; i++)
                contentProviderResult[i] = operations.get(i).apply(this, contentProviderResult, i);
            db.setTransactionSuccessful();
            return contentProviderResult;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends _id=<last path segment> to the builder's WHERE; the matcher's # pattern means that
     * segment is all digits.
     */
    private void setSelection(SQLiteQueryBuilder queryBuilder, Uri uri) {
        queryBuilder.appendWhere(_ID + '=' + uri.getLastPathSegment());
    }

    /**
     * For .../sms_device/7 with selection "name=?", this gives "_id=7 and (name=?)", so an OR in the
     * selection stays within the row. A null or empty selection leaves just "_id=7". selectionArgs
     * bind only to the caller's part, since the id is inlined.
     */
    private String buildSelection(Uri uri, String selection) {
        final StringBuilder sb = new StringBuilder();
        sb.append(_ID).append('=').append(uri.getLastPathSegment());
        if (!TextUtils.isEmpty(selection))
            sb.append(" and (").append(selection).append(')');
        return sb.toString();
    }
}
