package com.brilavex.usms;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.brilavex.usms.io.SmsFilter;

public class AlarmManagerApplication extends Application {
	
	private static final String DUMMY_PHONE = "1234567";

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs off the main thread because both SmsFilter setup and preference reads touch
		// storage.
		new Thread() {

			@Override
			public void run() {
				// init the SMSFilter on a separate Thread
				new SmsFilter(getBaseContext()).parsePhoneNumber(DUMMY_PHONE);
				
				// copy the old preferences into the default preferences once
				SharedPreferences oldPrefs = getSharedPreferences(SettingsActivity.OLD_PREFS_AM, Context.MODE_PRIVATE);
				
				// check if prefs are already copied
				if (!oldPrefs.getBoolean(SettingsActivity.KEY_PREFS_UPDATED, false)) {
					// get max volume
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					
					// old preferences
					boolean vibrate = oldPrefs.getBoolean(SettingsActivity.KEY_ALARM_VIBRATE, false);
					// Integer division. For example, a max volume of 15 gives a default of 7.
					int volume = oldPrefs.getInt(SettingsActivity.KEY_ALARM_VOLUME, maxVolume / 2);
					int timeout = oldPrefs.getInt(SettingsActivity.KEY_ALARM_SOUND_TIMEOUT, 10);
					
					// new preferences
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					
					// write the values to the new preferences and mark the old ones as copied
					prefs.edit().putBoolean(SettingsActivity.KEY_ALARM_VIBRATE, vibrate).putInt(SettingsActivity.KEY_ALARM_VOLUME, volume).putInt(SettingsActivity.KEY_ALARM_SOUND_TIMEOUT, timeout).apply();
					// The flag is written after the new values. An interrupted run simply copies
					// the same values again on the next start.
					oldPrefs.edit().putBoolean(SettingsActivity.KEY_PREFS_UPDATED, true).apply();
				}
			}

		}.start();
	}
}
