/*
 * Helpers for the Robolectric tests: rows made through the app's provider, columns read back as
 * comma-joined strings, media players captured as they are made, and the main looper run while the
 * app's threads work. insert turns alternating keys and values into ContentValues and returns the
 * new row's id; group, device and alarm build on it. waitUntil and settle alternate running the
 * main looper with short sleeps, because the app's background work posts its results to the main
 * thread.
 */
package com.brilavex.usms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.brilavex.usms.db.AlarmManagerContract;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Rows through the app's provider, and waiting for the app's background work. */
final class TestUtil {

    private TestUtil() {
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Takes key, value, key, value; an odd count fails on the last key. Integer and Long keep
     * their type, null becomes SQL NULL, anything else is stored as text. The id is parsed from
     * the returned URI, so a refused insert gives back the -1 that URI ends in.
     */
    static long insert(String table, Object... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            String key = (String) keysAndValues[i];
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else {
                values.put(key, value.toString());
            }
        }
        Uri uri = resolver().insert(AlarmManagerContract.getTableUri(table), values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    static long group(String name, Integer color, int status) {
        // A null color stores NULL; sound is passed as the text "0".
        return insert("alarm_group", "name", name, "description", "desc of " + name, "color", color,
                "sound", "0", "status", status);
    }

    static long device(long groupId, String name, String phone) {
        // The group id is boxed as a Long, so it is stored as an integer.
        return insert("sms_device", "alarm_group_id", groupId, "dev_name", name, "phone_no", phone);
    }

    static long alarm(long deviceId, long seconds, String body) {
        return insert("sms_alarm", "dev_id", deviceId, "timestamp", seconds, "msg_body", body);
    }

    /** The first column of every row of uri matching selection, joined with ",". */
    static String column(Uri uri, String column, String selection, String order) {
        StringBuilder sb = new StringBuilder();
        // The cursor is closed even when an assertion fails while it is read.
        try (Cursor c = resolver().query(uri, new String[] { column }, selection, null, order)) {
            while (c.moveToNext()) {
                // Two rows "a" and "b" give "a,b"; no rows give "".
                sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
            }
        }
        return sb.toString();
    }

    static String column(String table, String column, String selection) {
        // Ordering by _id returns rows in insertion order, which the tests' expected strings rely
        // on.
        return column(AlarmManagerContract.getTableUri(table), column, selection, "_id");
    }

    /** Media players made from now on, each able to play any source; raw sounds are told apart by offset. */
    static List<ShadowMediaPlayer> players() {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // A player set from a file descriptor gets the source name "raw@" plus the offset, so each
        // raw resource has its own name, the same one raw builds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Every source reports a duration of 600000 ms and no preparation delay, so any source can
        // be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The returned list is filled as players are made, so callers read it after the code under
        // test has run.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    static DataSource raw(int res) {
        // Builds the same "raw@" plus offset name the transform gives, so a test can compare a
        // player's source with a raw resource.
        return DataSource.toDataSource("raw@" + RuntimeEnvironment.getApplication().getResources()
                .openRawResourceFd(res).getStartOffset());
    }

    /** Waits until the app's first start has copied the old preferences into the default ones. */
    static void firstStartDone() {
        android.content.SharedPreferences old = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SettingsActivity.OLD_PREFS_AM, android.content.Context.MODE_PRIVATE);
        // The flag is set in the old preferences file once the copy is done.
        waitUntil(() -> old.getBoolean(SettingsActivity.KEY_PREFS_UPDATED, false));
    }

    static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background threads work, until condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // A 10-second limit; the condition is checked right after running the looper, so results
        // just posted count.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("condition not met in time");
            }
            sleep(10);
        }
    }

    /** Lets background work that should change nothing run for a while. */
    static void settle() {
        // 30 rounds of running the looper and sleeping 10 ms, about 300 ms, which gives time but
        // cannot prove nothing more will happen.
        for (int i = 0; i < 30; i++) {
            idle();
            sleep(10);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked so the waiting helpers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
