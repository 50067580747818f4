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
				SharedPreferences oldPrefs = getSharedPreferences("com.vg.alarmmanager.prefs", Context.MODE_PRIVATE);
				
				// check if prefs are already copied
				if (!oldPrefs.getBoolean("prefs_updated", false)) {
					// get max volume
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					
					// old preferences
					boolean vibrate = oldPrefs.getBoolean("alarm_vibrate", false);
					// Integer division. For example, a max volume of 15 gives a default of 7.
					int volume = oldPrefs.getInt("alarm_volume", maxVolume / 2);
					int timeout = oldPrefs.getInt("alarm_sound_timeout", 10);
					
					// new preferences
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					
					// write the values to the new preferences and mark the old ones as copied
					prefs.edit().putBoolean("alarm_vibrate", vibrate).putInt("alarm_volume", volume).putInt("alarm_sound_timeout", timeout).apply();
					// The flag is written after the new values. An interrupted run simply copies
					// the same values again on the next start.
					oldPrefs.edit().putBoolean("prefs_updated", true).apply();
				}
			}

		}.start();
	}
}
