/*
 * Handles each queued intent on the IntentService worker thread by passing it to SmsFilter, which
 * stores and announces any SMS alarm. A partial wake lock shared through the AlarmServiceLock
 * singleton is released when the service is destroyed.
 */
package com.brilavex.usms.io;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class AlarmService extends IntentService {

	public static final class AlarmServiceLock {
		private static AlarmServiceLock asl;

		private final PowerManager.WakeLock wakeLock;

		private AlarmServiceLock(Context context) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}

		/**
		 * The first caller's context builds the single instance; synchronized so concurrent first
		 * calls cannot create two locks.
		 */
		public static synchronized AlarmServiceLock getInstance(Context context) {
			if (asl == null) {
				asl = new AlarmServiceLock(context);
			}

			return asl;
		}

		/**
		 * Acquire a {@link PowerManager.WakeLock} for the lifetime of this {@link AlarmService}.
		 */
		public void acquire() {
			synchronized (wakeLock) {
				// The held checks keep at most one hold, so repeated acquire calls need one
				// release, and release with nothing held does nothing.
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
				}
			}
		}

		/**
		 * Release the {@link PowerManager.WakeLock} for this {@link AlarmService}.
		 */
		public void release() {
			synchronized (wakeLock) {
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
			}
		}

	}

	private static final String TAG = "AlarmService";

	public AlarmService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SmsFilter sf = new SmsFilter(this);
		sf.filterSmsAlarm(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AlarmServiceLock.getInstance(getApplicationContext()).release();
	}
}
