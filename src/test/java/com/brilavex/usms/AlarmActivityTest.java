/*
 * Runs AlarmActivity under Robolectric with one alarm passed as ContentValues in
 * EXTRA_MSG_CONTENT. The tests check what the screen shows, which sound it plays and how, the
 * timeout and vibration settings, and the answer buttons. Settings are written to the default
 * shared preferences before start, so the new activity sees them. player() reads the most recently
 * created player, the one from the latest start.
 */
package com.brilavex.usms;

import static com.brilavex.usms.TestUtil.idle;
import static com.brilavex.usms.TestUtil.raw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmActivityTest {

    @Rule
    public final TestRule providers = ShadowTreeContentResolver.providersOfThisTest();

    private final Context context = RuntimeEnvironment.getApplication();
    private List<ShadowMediaPlayer> players;

    @Before
    public void setUp() {
        players = TestUtil.players();
        TestUtil.firstStartDone();
    }

    /**
     * Each call builds and sets up a fresh activity and idles the looper, so its startup work has
     * run.
     */
    private ActivityController<AlarmActivity> start(String phone, String sound) {
        ContentValues values = new ContentValues();
        values.put("name", "pumps");
        values.put("color", 0xff0000ff);
        // The sound is passed as text: an index such as "2", a file URI, or null.
        values.put("sound", sound);
        values.put("dev_name", "pump");
        values.put("phone_no", phone);
        // A timestamp in seconds; the screen formats it as the milliseconds value 1797415200000.
        values.put("timestamp", 1797415200L);
        values.put("msg_body", "Pressure low");
        Intent intent = new Intent(context, AlarmActivity.class).putExtra(AlarmActivity.EXTRA_MSG_CONTENT, values);
        ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        idle();
        return controller;
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAlarmAndRingsTheGroupSoundLoopingAtTheSetVolume() {
        // alarm_volume 3 ends up as the music stream volume.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("alarm_volume", 3).commit();
        AlarmActivity activity = start("+4930123456", "2").get();

        // The group name is shown upper-cased in the group colour, and the device line puts the
        // name above the number.
        assertEquals("PUMPS", text(activity, R.id.alarm_group));
        assertEquals(0xff0000ff, ((TextView) activity.findViewById(R.id.alarm_group)).getCurrentTextColor());
        assertEquals("pump\n+4930123456", text(activity, R.id.alarm_name));
        assertEquals(DateUtils.formatDateTime(context, 1797415200000L, DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL), text(activity, R.id.alarm_time));
        assertEquals("Pressure low", text(activity, R.id.msg_body));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call_button).getVisibility());

        // Sound "2" maps to intruder_alert, the same index the edit screen's spinner uses, and it
        // loops.
        assertEquals(raw(R.raw.intruder_alert), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        assertTrue((Boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(player(), "isLooping"));
        assertEquals(3, ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                .getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void soundChoiceFallsBackToTheFirstSound() {
        // An out-of-range index, an unplayable file and a null sound all fall back to the alarm
        // sound, which still starts; a playable file URI is used as it is.
        start("+4930123456", "9");
        assertEquals(raw(R.raw.alarm), player().getDataSource());

        Uri file = Uri.parse("content://media/external/audio/media/5");
        start("+4930123456", file.toString());
        assertEquals(DataSource.toDataSource(context, file), player().getDataSource());

        Uri broken = Uri.parse("content://media/external/audio/media/6");
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, broken), new IOException("unplayable"));
        start("+4930123456", broken.toString());
        assertEquals(raw(R.raw.alarm), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

        start("+4930123456", null);
        assertEquals(raw(R.raw.alarm), player().getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
    }

    @Test
    public void soundStopsAfterTheTimeoutAndVibratesWhenSet() {
        // The timeout counts in minutes: 1 stops and releases the player after 60 seconds, not at
        // 59, and cancels the vibration.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("alarm_sound_timeout", 1)
                .putBoolean("alarm_vibrate", true).commit();
        start("+4930123456", "0");
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
        assertTrue(shadowOf(vibrator).isCancelled());

        // A timeout of 0 keeps ringing even after two hours, until pausing the activity releases
        // the player.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("alarm_sound_timeout", 0)
                .putBoolean("alarm_vibrate", false).commit();
        ActivityController<AlarmActivity> controller = start("+4930123456", "0");
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, player().getState());
    }

    @Test
    public void backDoesNothingAndDismissClosesWithOk() {
        AlarmActivity activity = start("+4930123456", "0").get();
        // Back is ignored; only the dismiss button finishes the screen, with RESULT_OK.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.dismiss_alarm_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void smsAndCallAnswerTheSender() {
        AlarmActivity activity = start("+4930123456", "0").get();
        // SMS opens an sms: URI for the sender and closes the alarm.
        activity.findViewById(R.id.sms_button).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:+4930123456"), sms.getData());
        assertTrue(activity.isFinishing());

        activity = start("+4930123456", "0").get();
        // Call dials the tel: URI directly with ACTION_CALL.
        activity.findViewById(R.id.call_button).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+4930123456"), call.getData());

        // An email sender has no number to call, so the call button is gone.
        activity = start("pump@example.com", "0").get();
        assertEquals(View.GONE, activity.findViewById(R.id.call_button).getVisibility());
    }

    @Test
    public void tapShowsTheSystemUiWhichHidesAgain() {
        AlarmActivity activity = start("+4930123456", "0").get();
        View content = activity.findViewById(R.id.fullscreen_content);
        // Gaining focus hides the system UI within a second.
        activity.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.getSupportActionBar().isShowing());

        // A tap on the content shows it again, and within three seconds it hides by itself.
        content.performClick();
        idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(activity.getSupportActionBar().isShowing());
    }
}
