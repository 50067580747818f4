/*
 * Shows the preference screen in a fragment and makes its volume and timeout sliders act as they
 * move. Dragging the volume slider sets the media stream volume and plays an alarm sample so the
 * level can be heard. The timeout slider labels itself in minutes or as never. onCreate loads the
 * sample into a MediaPlayer and adds the fragment once, and onResume prepares the player if needed
 * and connects the sliders. onPrepared sets the flag that allows playback, and onDestroy releases
 * the player.
 */
package com.brilavex.usms;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.brilavex.usms.uielems.SeekBarPreference;

public class SettingsActivity extends BaseActivity implements MediaPlayer.OnPreparedListener {

    public static final String KEY_PREFS_UPDATED = "prefs_updated";

    public static final String KEY_SMS_GATEWAYS = "sms_gateways";
    public static final String KEY_ALARM_VOLUME = "alarm_volume";
    public static final String KEY_ALARM_SOUND_TIMEOUT = "alarm_sound_timeout";
    public static final String KEY_ALARM_VIBRATE = "alarm_vibrate";

    public static final int DEFAULT_TIMEOUT_MINS = 20;

    public static final String OLD_PREFS_AM = "com.vg.alarmmanager.prefs";

    private static final String TAG_PREFS_FRAGMENT = "prefs_fragment";

    private AudioManager mAudioManager;
    private SettingsFragment prefsFragment;
    private MediaPlayer mPlayer;
    /**
     * Set only in onPrepared; MediaPlayer.start is invalid before preparation finishes, so the
     * volume listener waits for this flag.
     */
    boolean mPrepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_fragment_holder);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        // The sample is packaged inside the app, so it is read as a descriptor with an offset and
        // length into the package file. The descriptor is closed once the player has its data
        // source.
        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.alarm);
        try {
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // save a reference to prefs fragment
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment under this tag, so
        // looking it up first stops a second copy being added on top.
        prefsFragment = (SettingsFragment) fm.findFragmentByTag(TAG_PREFS_FRAGMENT);
        if (prefsFragment == null) {
            prefsFragment = SettingsFragment.getInstance(R.xml.preferences);
            fm.beginTransaction()
                    .add(R.id.content, prefsFragment, TAG_PREFS_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // disable and hide relevant menu items
        menu.findItem(R.id.menu_info).setEnabled(false).setVisible(false);
        menu.findItem(R.id.menu_settings).setEnabled(false).setVisible(false);

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag skips preparation on later resumes once the player has finished preparing,
        // since a prepared player cannot be prepared again.
        if (!mPrepared) {
            mPlayer.prepareAsync();
        }

        // The slider range matches the device's music stream steps; with a maximum of 15, progress
        // runs from 0 to 15 and is passed to setStreamVolume unchanged.
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBarPreference volume = (SeekBarPreference) prefsFragment.findPreference(KEY_ALARM_VOLUME);
        volume.setMaxValue(maxVolume);
        volume.setOnSeekBarPreferenceChangeListener(volumeChangeListener);
        SeekBarPreference timeout = (SeekBarPreference) prefsFragment.findPreference(KEY_ALARM_SOUND_TIMEOUT);
        timeout.setOnSeekBarPreferenceChangeListener(timeoutChangeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mPrepared = true;
    }

    private SeekBarPreference.OnSeekBarPreferenceChangeListener volumeChangeListener = new SeekBarPreference.OnSeekBarPreferenceChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser, TextView tv) {
            // Only user drags change the system volume and start the sample; progress changes made
            // by code are ignored.
            if (fromUser) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                if (mPrepared) {
                    // The sample starts only if it is not already playing, so further drags change
                    // the volume of the same playback rather than restarting it.
                    if (!mPlayer.isPlaying()) {
                        mPlayer.start();
                    }
                }
            }
        }
    };

    private SeekBarPreference.OnSeekBarPreferenceChangeListener timeoutChangeListener = new SeekBarPreference.OnSeekBarPreferenceChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser, TextView tv) {
            // Progress 0 means no timeout; any other value is minutes, so 20 shows the time_mins
            // text formatted with 20.
            tv.setText(progress == 0 ? getString(R.string.timeout_never) : getString(R.string.time_mins, progress));
        }
    };

}
