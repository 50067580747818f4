/*
 * Hosts AGEditFragment for creating or editing one alarm group, replacing the action bar's home
 * icon and title with custom Done and Discard buttons. Done and the back key both hand control to
 * the fragment's commitChanges, while Discard closes the activity without saving.
 */
package com.brilavex.usms;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * For creating and editing of one alarm-group. Includes custom action-bar view for that purpose.
 */
public class AGEditActivity extends SherlockFragmentActivity implements View.OnClickListener {

	public static final String EXTRA_GROUP_ID = "group_id";
	private AGEditFragment devicesFragment;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_group_edit);

		// The inflater comes from the action bar's themed context so the custom view matches the
		// action-bar styling.
		LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(R.layout.actionbar_custom_view_done_discard, null);
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(this);
		customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(this);
		ActionBar actionBar = getSupportActionBar();
		// Show the custom action bar view and hide the normal Home icon and title.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The fragment is declared in the layout, so it already exists after setContentView.
		devicesFragment = (AGEditFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_alarm_group_edit);

		// The id is passed only on first creation; without the extra the fragment edits a new
		// group, and on recreation the id is not set again.
		if (savedInstanceState==null && getIntent().hasExtra(EXTRA_GROUP_ID))
			devicesFragment.setAlarmGroupId(getIntent().getLongExtra(EXTRA_GROUP_ID, -1));
	}

	/**
	 * back button press pretty much means save too in this case
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so the back key never takes the default finish path and runs
		// commitChanges instead.
		devicesFragment.commitChanges();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_done:
			devicesFragment.commitChanges();
			break;

		case R.id.actionbar_discard:
			finish();
			break;
		default:
			break;
		}
	}
}
