/*
 * Drives the settings and info screens under Robolectric and checks what they store and show.
 * Slider and check-box rows of the settings list are worked with key events and item clicks, and
 * their effect is read from the default SharedPreferences, the music stream's volume and the media
 * players made on the way. The info screen is checked for clickable links, its version line and
 * the text of its share intent. The first-start test shows the old preferences are copied into the
 * default ones once, and that a later start keeps later changes. setUp must capture media players
 * and wait for that copy before any test reads preferences.
 */
package com.brilavex.usms;

import static com.brilavex.usms.TestUtil.firstStartDone;
import static com.brilavex.usms.TestUtil.idle;
import static com.brilavex.usms.TestUtil.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {

    @Rule
    public final TestRule providers = ShadowTreeContentResolver.providersOfThisTest();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Lets the volume test compare the slider with the music stream's real volume.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private List<ShadowMediaPlayer> players;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        // Registered before any screen exists, so the volume preview's player lands in this list.
        players = TestUtil.players();
        // The app copies the old preferences in the background at start; without this wait a test
        // could read a default that is overwritten moments later.
        firstStartDone();
    }

    /**
     * Builds the settings screen once per test and reuses it, so several row calls work on the
     * same list. After running the main looper, the position is a child index of the list, which
     * matches the row's adapter position only while the list is not scrolled. From the tests
     * below: 0 is the sms_gateways check box, 1 the volume slider, 2 the timeout slider, 3 the
     * vibrate check box.
     */
    private View row(int position) {
        settings = settings != null ? settings : Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        return list.getChildAt(position);
    }

    /**
     * Key events go straight to the view, as a hardware key would, each DPAD press moving the seek
     * bar one step; running the looper afterwards lets listeners that post their work finish
     * before the caller checks.
     */
    private static void press(View view, int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        }
        idle();
    }

    @Test
    public void timeoutSliderIsStoredAsAnIntWithItsLabel() {
        View timeout = row(2);
        SeekBar seekBar = (SeekBar) timeout.findViewById(R.id.seekbar);
        TextView label = (TextView) timeout.findViewById(R.id.seekbar_value);
        // The label shows the default of 10 minutes, the same value the first-start test reads
        // from the preferences.
        assertEquals("10 mins", label.getText().toString());

        press(seekBar, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // After each step the preference holds the seek bar's progress as an int, and the label
        // follows it.
        assertEquals(seekBar.getProgress(), prefs.getInt("alarm_sound_timeout", -1));
        assertEquals(seekBar.getProgress() + " mins", label.getText().toString());
        // Ten steps left are enough to reach 0, where the seek bar stops; 0 is stored and shown as
        // "never", not "0 mins".
        press(seekBar, KeyEvent.KEYCODE_DPAD_LEFT, 10);
        assertEquals(0, prefs.getInt("alarm_sound_timeout", -1));
        assertEquals("never", label.getText().toString());
        // Neither the info nor the settings menu item is offered on the settings screen itself.
        assertFalse(MainActivityTest.optionsMenu(settings).findItem(R.id.menu_info).isVisible());
        assertFalse(MainActivityTest.optionsMenu(settings).findItem(R.id.menu_settings).isVisible());
    }

    @Test
    public void volumeSliderSetsTheMusicVolumeAndPlaysThePreview() {
        SeekBar seekBar = (SeekBar) row(1).findViewById(R.id.seekbar);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, seekBar.getMax());
        // The slider's range is the music stream's maximum volume, and it starts at half of it, as
        // integer division: a maximum of 15 starts at 7.
        assertEquals(max / 2, seekBar.getProgress());

        press(seekBar, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        // One step right adds 1 and is written both to the alarm_volume preference and to the
        // music stream.
        assertEquals(max / 2 + 1, prefs.getInt("alarm_volume", -1));
        assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The change also starts a preview sound on the first media player made since setUp.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void checkBoxesAreStored() {
        // row(0) builds the screen; the list is the parent of its rows.
        ListView list = (ListView) row(0).getParent();
        // Both check boxes start unchecked (the first-start test reads alarm_vibrate as false), so
        // one click each must leave them true.
        list.performItemClick(row(0), 0, 0);
        list.performItemClick(row(3), 3, 3);
        assertTrue(prefs.getBoolean("sms_gateways", false));
        assertTrue(prefs.getBoolean("alarm_vibrate", false));
    }

    @Test
    public void infoShowsLinksVersionAndSharesTheStoreLink() throws Exception {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        idle();
        TextView header = (TextView) info.findViewById(R.id.info_header);
        // The header text carries URL spans and a LinkMovementMethod, without which its links
        // would show but not respond to touches.
        assertTrue(((Spanned) header.getText()).getSpans(0, header.length(), URLSpan.class).length > 0);
        assertTrue(header.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals("version " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
                ((TextView) info.findViewById(R.id.version)).getText().toString());
        assertFalse(MainActivityTest.optionsMenu(info).findItem(R.id.menu_settings).isVisible());

        // ActionBarSherlock's chooser model is looked up by history file name; "share_history.xml"
        // reaches the model behind the info screen's share item, and its intent is the one the
        // share would send.
        Object model = ReflectionHelpers.callStaticMethod(
                Class.forName("com.actionbarsherlock.widget.ActivityChooserModel", true, info.getClassLoader()), "get",
                ClassParameter.from(Context.class, info), ClassParameter.from(String.class, "share_history.xml"));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("https://play.google.com/store/apps/details?id=com.brilavex.usms",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstStartCopiesTheOldPreferencesOnce() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Defaults before any old preferences exist: half the maximum volume, a timeout of 10 and
        // no vibration.
        assertEquals(max / 2, prefs.getInt("alarm_volume", -1));
        assertEquals(10, prefs.getInt("alarm_sound_timeout", -1));
        assertFalse(prefs.getBoolean("alarm_vibrate", true));

        SharedPreferences old = app.getSharedPreferences(SettingsActivity.OLD_PREFS_AM, Context.MODE_PRIVATE);
        // clear() also drops the flag that marks the copy as done, so the next start copies again.
        old.edit().clear().putBoolean("alarm_vibrate", true).putInt("alarm_volume", 2)
                .putInt("alarm_sound_timeout", 5).commit();
        // Calling onCreate again repeats the app's start work without a new process.
        app.onCreate();
        firstStartDone();
        assertEquals(2, prefs.getInt("alarm_volume", -1));
        assertEquals(5, prefs.getInt("alarm_sound_timeout", -1));
        assertTrue(prefs.getBoolean("alarm_vibrate", false));

        // The copy is marked done now, so this later change must survive another start.
        prefs.edit().putInt("alarm_volume", 9).commit();
        app.onCreate();
        // There is no event to wait for when nothing should change, so the background work just
        // gets time to run.
        settle();
        assertEquals(9, prefs.getInt("alarm_volume", -1));
    }
}
