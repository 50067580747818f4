/*
 * Applies a list of ContentProviderOperations to the app's content authority as one applyBatch
 * call on an AsyncTask background thread.
 */
package com.brilavex.usms.io;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.brilavex.usms.db.AlarmManagerContract;

import java.util.ArrayList;

public class BatchTask extends AsyncTask<Void, Void, Void> {

	private final ArrayList<ContentProviderOperation> mOperations;

	private final ContentResolver mResolver;

	public BatchTask(Context context, ContentProviderOperation operation) {
		mResolver = context.getContentResolver();
		mOperations = new ArrayList<ContentProviderOperation>(1);
		mOperations.add(operation);
	}

	public BatchTask(Context context, ArrayList<ContentProviderOperation> operations) {
		mResolver = context.getContentResolver();
		// The caller's list is kept as is, so changes to it before the task runs alter the batch.
		mOperations = operations;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			mResolver.applyBatch(AlarmManagerContract.CONTENT_AUTHORITY, mOperations);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
