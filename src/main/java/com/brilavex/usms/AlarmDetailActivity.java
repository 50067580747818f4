/*
 * Shows one stored alarm's details from the ContentValues passed in the intent and offers SMS,
 * call and delete actions from the action bar. onCreate reads the extra, keeps its _id and fills
 * the views through setViewValues, which also clears allowCall when the number fails the phone
 * pattern. onCreateOptionsMenu reads that flag to hide the call item.
 */
package com.brilavex.usms;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.io.BatchTask;
import com.brilavex.usms.util.Utils;

public class AlarmDetailActivity extends BaseActivity {
	public static final String EXTRA_CONTENT = "sms_alarm_content";
	
	/**
	 * -1 means no alarm was loaded; the delete action is then ignored.
	 */
	private long mAlarmId = -1;
	private String phoneNo = null;
	private boolean allowCall = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_alarm_detail);
		
		ContentValues values = getIntent().getParcelableExtra(EXTRA_CONTENT);
		// A missing or empty extra leaves the views unfilled, mAlarmId at -1 and phoneNo null.
		if (values != null && values.size() > 0) {
			mAlarmId = values.getAsLong("_id");
			setViewValues(values);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.respond_menu, menu);
		getSupportMenuInflater().inflate(R.menu.delete_menu, menu);
		final MenuItem callItem = menu.findItem(R.id.menu_call);
		if (!allowCall) { // disable/hide call if not allowed
			callItem.setEnabled(false);
			callItem.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.menu_delete:
			if (mAlarmId != -1) {
				Uri alarmUri = AlarmManagerContract.getTableUri(
						"sms_alarm", mAlarmId);
				// Queues a single delete for this alarm's row through BatchTask; the toast and
				// finish() follow the execute() call directly.
				new BatchTask(this,
						ContentProviderOperation.newDelete(alarmUri)
								.build()).execute();
				Toast.makeText(this, R.string.toast_alarm_deleted,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case R.id.menu_sms:
			Utils.initSms(this, phoneNo);
			break;
		case R.id.menu_call:
			Utils.initCall(this, phoneNo);
			break;
		// Other items, such as the home-as-up button enabled in onCreate, go to the superclass,
		// whose result is returned.
		default:
			success = super.onOptionsItemSelected(item);
		}
		return success;
	}
	
	private void setViewValues(ContentValues contentValues) {
		final TextView aGroupTV = (TextView) findViewById(R.id.alarm_group);
		final TextView aNameTV = (TextView) findViewById(R.id.alarm_name);
		final TextView aTimeTV = (TextView) findViewById(R.id.alarm_time);
		final TextView aMsgTV = (TextView) findViewById(R.id.msg_body);
			
		aGroupTV.setText(contentValues.getAsString("name")
				.toUpperCase(getResources().getConfiguration().locale));
		// With no stored color the group text keeps the layout's own color.
		final Integer color = contentValues.getAsInteger("color");
		if (color != null) {
			aGroupTV.setTextColor(color);
		}
		
		StringBuilder nameNumberBuilder = new StringBuilder();
		final String name = contentValues.getAsString("dev_name");
		if (!TextUtils.isEmpty(name)) {
			nameNumberBuilder.append(name).append("\n");					
		}
		phoneNo = contentValues.getAsString("phone_no");
		// A number that does not match the phone pattern still allows SMS; only the call item is
		// hidden.
		if (!AGEditFragment.PHONE.matcher(phoneNo).matches()) {
			allowCall = false;
		}
		nameNumberBuilder.append(phoneNo);
		aNameTV.setText(nameNumberBuilder.toString());
		
		// timestamp is in seconds
		String formattedTime = Utils.formatDate(this,
				contentValues.getAsLong("timestamp") * 1000);
		aTimeTV.setText(formattedTime);
		
		aMsgTV.setText(contentValues.getAsString("msg_body"));
	}
}
