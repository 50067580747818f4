/*
 * Exercises the app's content provider through the ContentResolver: joined and per-group counting
 * URIs, single-row URIs that still apply the caller's selection, change notifications, batch
 * rollback, cascading deletes, unique-key handling and the upgrade of a version-1 database. Rows
 * are made with TestUtil's group, device and alarm helpers, which insert through the provider.
 * Results are read back with TestUtil.column, which joins one projected column of every matching
 * row with commas. The rule drops providers left over from an earlier test, so each test's rows go
 * to a database of its own application.
 */
package com.brilavex.usms;

import static com.brilavex.usms.TestUtil.alarm;
import static com.brilavex.usms.TestUtil.column;
import static com.brilavex.usms.TestUtil.device;
import static com.brilavex.usms.TestUtil.group;
import static com.brilavex.usms.TestUtil.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.db.tables.SmsAlarm;
import com.brilavex.usms.db.tables.SmsDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Has to act before the test's first provider call; a provider made by an earlier test's
     * unfinished loader would otherwise answer from that test's application and database.
     */
    @Rule
    public final TestRule providers = ShadowTreeContentResolver.providersOfThisTest();

    @Test
    public void joinsAndCountsPerGroup() {
        long pumps = group("pumps", 0xff0000ff, 1);
        // A group with no devices, so the expected "empty:0" needs the grouped query to keep
        // groups without alarms, with COUNT over the alarm id giving 0 for them.
        group("empty", null, 1);
        long pump = device(pumps, "pump", "+4930123456");
        alarm(pump, 100, "low pressure");
        alarm(pump, 200, "high pressure");

        // The projection is an SQL expression, not a plain column, and ordering by name puts
        // "empty" before "pumps".
        assertEquals("empty:0,pumps:2", column(AlarmManagerContract.SMS_ALARMS_GROUPED_BY_AG_URI,
                "alarm_group.name || ':' || COUNT(sms_alarm._id)", null, "name"));
        // The selection names a device column, yet the group's name comes back, so this URI joins
        // devices to their groups.
        assertEquals("pumps", column(AlarmManagerContract.SMS_DEVICE_GROUP_URI, "alarm_group.name",
                "phone_no='+4930123456'", null));
        // With timestamp DESC, the alarm at 200 ("high pressure") comes before the one at 100.
        assertEquals("pump high pressure,pump low pressure", column(
                AlarmManagerContract.SMS_ALARM_DEVICE_GROUP_URI,
                "dev_name || ' ' || msg_body", "alarm_group.name='pumps'", "timestamp DESC"));
        // a single row keeps the caller's selection too
        Uri row = AlarmManagerContract.getTableUri("alarm_group", pumps);
        // The id at the end of the URI alone restricts the query to the pumps row.
        assertEquals("pumps", column(row, "name", null, null));
        // The row id and the caller's name='empty' must both hold, and no row meets both, so
        // column yields the empty string it builds for zero rows.
        assertEquals("", column(row, "name", "name='empty'", null));
        ContentValues values = new ContentValues();
        values.put("description", "changed");
        // The update count shows the same rule for writes: 0 when the caller's selection excludes
        // the row, 1 when it matches it.
        assertEquals(0, resolver().update(row, values, "name='empty'", null));
        assertEquals(1, resolver().update(row, values, "name='pumps'", null));
        // an OR in the caller's selection stays within the row
        assertEquals(0, resolver().update(row, values, "name='none' OR name='empty'", null));
        // Delete follows the same rule: the caller's selection is kept together before it is ANDed
        // with the row id, so "_id=X AND name='none' OR name='empty'" cannot match the empty
        // group; the next line checks that both groups are still there.
        assertEquals(0, resolver().delete(row, "name='none' OR name='empty'", null));
        // TestUtil.column orders by _id, so the groups come back in insertion order.
        assertEquals("pumps,empty", column("alarm_group", "name", null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        // A path under the app's authority that the provider does not route must be refused, not
        // answered with an empty cursor.
        resolver().query(Uri.parse("content://com.brilavex.usms/sms_alarm/unknown"), null, null, null, null);
    }

    @Test
    public void writesNotifyTheirUriAndTheAlarms() {
        Uri groups = AlarmManagerContract.getTableUri("alarm_group");
        group("pumps", null, 1);
        // Exactly two notifications follow one group insert: the group table's URI first, then the
        // alarm table's, so observers of alarm lists are told of group changes as well.
        assertEquals(2, shadowOf(resolver()).getNotifiedUris().size());
        assertEquals(groups, shadowOf(resolver()).getNotifiedUris().get(0).uri);
        assertEquals(AlarmManagerContract.getTableUri("sms_alarm"),
                shadowOf(resolver()).getNotifiedUris().get(1).uri);
    }

    @Test
    public void failingBatchLeavesNothingApplied() throws Exception {
        group("pumps", null, 1);
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The first operation succeeds on its own; it only has to be undone when the second one
        // fails.
        ops.add(ContentProviderOperation.newInsert(AlarmManagerContract.getTableUri("alarm_group"))
                .withValue("name", "valves").build());
        // Renaming "valves" to "pumps" breaks the unique name of alarm_group and throws
        // SQLiteConstraintException.
        ops.add(ContentProviderOperation.newUpdate(AlarmManagerContract.getTableUri("alarm_group"))
                .withSelection("name='valves'", null).withValue("name", "pumps").build());
        try {
            resolver().applyBatch(AlarmManagerContract.CONTENT_AUTHORITY, ops);
            // Reached only when applyBatch returns normally, which would mean the unique name was
            // not enforced.
            fail("the second operation breaks the unique name");
        } catch (SQLiteConstraintException expected) {
        }
        // Only "pumps" is left, so the insert of "valves" was rolled back with the failing update;
        // the batch runs as one transaction.
        assertEquals("pumps", column("alarm_group", "name", null));
    }

    @Test
    public void deletingAGroupDeletesItsDevicesAndAlarms() {
        long pumps = group("pumps", null, 1);
        long valves = group("valves", null, 1);
        alarm(device(pumps, "pump", "+4930123456"), 100, "low");
        long valve = device(valves, "valve", "+4930999999");
        alarm(valve, 100, "open");

        // Deleting through the group's row URI has to remove the group's devices and, through
        // them, their alarms; the valves group is there to show that other groups are left alone.
        resolver().delete(AlarmManagerContract.getTableUri("alarm_group", pumps), null, null);

        // Only the valve's device id is left.
        assertEquals(String.valueOf(valve), column(SmsDevice.TABLE_SMS_DEVICE, "_id", null));
        assertEquals("open", column(SmsAlarm.TABLE_SMS_ALARM, "msg_body", null));
    }

    @Test
    public void uniquePhoneReplacesAndUniqueNameRefuses() {
        long pumps = group("pumps", null, 1);
        device(pumps, "old", "+4930123456");
        // The same phone number again replaces the earlier device rather than failing or adding a
        // second row.
        device(pumps, "new", "+4930123456");
        assertEquals("new", column("sms_device", "dev_name", null));

        // A second group named "pumps" is refused; the provider's returned URI ends in -1, which
        // TestUtil.insert parses and returns.
        assertEquals(-1, group("pumps", null, 1));
        assertEquals("pumps", column("alarm_group", "name", null));
    }

    @Test
    public void upgradeFromVersionOneKeepsTheRows() {
        // The database is written directly at the file name the app opens, before the provider's
        // first use, so the provider finds it and upgrades it.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("alarmmanager.db");
        // The databases directory may not exist yet in a fresh test application.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version-1 alarm_group has no color, status or sound column; the current device and
        // alarm tables are reused as they are.
        old.execSQL("CREATE TABLE alarm_group(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "description TEXT, UNIQUE (name))");
        old.execSQL(SmsDevice.CREATE_TABLE);
        old.execSQL(SmsAlarm.CREATE_TABLE);
        old.execSQL("INSERT INTO alarm_group(name, description) VALUES ('pumps', 'old')");
        old.execSQL("INSERT INTO sms_device(dev_name, phone_no, alarm_group_id) VALUES ('pump', '+4930123456', 1)");
        old.execSQL("INSERT INTO sms_alarm(msg_body, timestamp, dev_id) VALUES ('low', 100, 1)");
        // With the version set to 1 and the file closed, the app's open sees an old schema and
        // runs its upgrade steps.
        old.setVersion(1);
        old.close();

        // This first query through the provider triggers the upgrade; the old group must come back
        // with status 1 and a null color, so the added columns got those values for existing rows.
        assertEquals("pumps|1|null", column(AlarmManagerContract.SMS_ALARM_DEVICE_GROUP_URI,
                "alarm_group.name || '|' || status || '|' || ifnull(color, 'null')", null, null));
        assertEquals("pump", column("sms_device", "dev_name", null));
        assertEquals("low", column("sms_alarm", "msg_body", null));
        ContentValues values = new ContentValues();
        values.put("sound", "2");
        // An update of sound through the row URI succeeds, so the upgrade added that column too.
        assertEquals(1, resolver().update(AlarmManagerContract.getTableUri("alarm_group", 1), values, null, null));
        // Read-only access is enough to check the version and the indexes the upgrade left.
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(4, upgraded.getVersion());
            // Three indexes whose names start with "idx_" must exist after the upgrade.
            assertTrue(android.database.DatabaseUtils.longForQuery(upgraded,
                    "SELECT COUNT(*) FROM sqlite_master WHERE type='index' AND name LIKE 'idx_%'", null) == 3);
        } finally {
            upgraded.close();
        }
    }
}
