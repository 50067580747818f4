/*
 * Handles broadcasts that carry extras by holding AlarmService's wake lock and passing the intent
 * on for SMS alarm filtering. From Honeycomb on, it calls goAsync and runs SmsFilter in an
 * AsyncTask; onPostExecute releases the lock and finishes the pending result. On older versions it
 * starts AlarmService with the intent instead.
 */
package com.brilavex.usms;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.brilavex.usms.io.AlarmService;
import com.brilavex.usms.io.SmsFilter;

@TargetApi(11)
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Intents without extras are ignored and no wake lock is taken.
		if (intent.getExtras() != null) {
			// acquire WakeLock
			AlarmService.AlarmServiceLock.getInstance(context.getApplicationContext()).acquire();
			
			// goAsync is only available from API 11, so older devices hand the work to
			// AlarmService.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new SmsFilterTask(context, goAsync()).execute(intent);
			} else {
				// forward intent to AlarmService
				Intent serviceIntent = new Intent(context, AlarmService.class);
				serviceIntent.putExtras(intent);
				context.startService(serviceIntent);
				context.startService(intent);
			}
		}
	}
	
	private class SmsFilterTask extends AsyncTask<Intent, Void, Boolean> {
		
		private Context mContext;
		
		/**
		 * Keeps the broadcast alive after onReceive returns; it is finished in onPostExecute.
		 */
		private PendingResult mPendingResult;
		
		public SmsFilterTask(Context context, PendingResult pendingResult) {
			this.mContext	    = context;
			this.mPendingResult = pendingResult;
		}

		@Override
		protected Boolean doInBackground(Intent... params) {
			SmsFilter smsFilter = new SmsFilter(mContext);
			
			return smsFilter.filterSmsAlarm(params[0]);
		}
		
		/**
		 * Runs on the main thread after filtering, whatever the result. It releases the lock taken
		 * in onReceive so the acquire and release stay paired.
		 */
		@Override
		protected void onPostExecute(Boolean filtered) {
			// release WakeLock
			AlarmService.AlarmServiceLock.getInstance(mContext.getApplicationContext()).release();
			// finish receiver call
			mPendingResult.finish();
		}
		
	}
}
