/*
 * Lists SMS alarms joined with their device and alarm group, newest first, optionally narrowed to
 * one group and to a search text. EditableListFragment builds the adapter from FROM and TO after
 * onCreateAdapter runs, gets its loader from onCreateCursorLoader and sends each column binding to
 * setItemViewValue. The group id and search text are fields that are read only when the loader is
 * built, so the SearchView listeners update the text and then call reQuery. Tapping a row opens
 * AlarmDetailActivity with that row's values, and the contextual delete removes the selected
 * alarms in one batch. The group id, the search text and whether search is expanded are kept in
 * the saved state.
 */
package com.brilavex.usms;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.io.BatchTask;
import com.brilavex.usms.util.Utils;

import java.util.ArrayList;

public class AlarmListFragment extends EditableListFragment implements
		MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener {

	/**
	 * FROM and TO are paired by index. Both dev_name and phone_no go to R.id.dev_name, so the
	 * binder runs twice for that view: first with dev_name, which it stores as the view's tag,
	 * then with phone_no, which it combines with that tag. Keep dev_name ahead of phone_no.
	 */
	private static final String[] FROM = { "name", "timestamp", "dev_name", "phone_no", "msg_body" };

	private static final int[] TO = { R.id.alarm_group, R.id.time, R.id.dev_name,
			R.id.dev_name, R.id.alarm_text };
	
	/**
	 * Holds four placeholders, matching the four copies of the argument built in
	 * onCreateCursorLoader. Columns carry their table names because the query URI joins several
	 * tables.
	 */
	private static final String SELECTION_SEARCH = "sms_device.dev_name LIKE ? OR sms_device.phone_no LIKE ? OR sms_alarm.msg_body LIKE ? OR alarm_group.name LIKE ?";

	private static final String ALARM_GROUP_ID = "amlf_group_id";
	
	private static final String SEARCH_TEXT = "amlf_search_text";
	private static final String SEARCH_EXPANDED = "amlf_search_expanded";

	/**
	 * -1 means no group filter, so alarms from every group are listed.
	 */
	private long mAlarmGroupId = -1;

	private int mDefaultColor;

	private MenuItem mSearchItem;
	private SearchView mSearchView;
	private String mSearchText;

	/**
	 * Restored in onCreate and used by onCreateOptionsMenu to re-expand the search item.
	 */
	private boolean mSearchExpanded;
	
	private static final String[] PROJECTION = {
		AlarmManagerContract.qualifyColumn("sms_alarm", "_id"),
		AlarmManagerContract.qualifyColumn("alarm_group", "name"),
		AlarmManagerContract.qualifyColumn("alarm_group", "color"),
		AlarmManagerContract.qualifyColumn("sms_alarm", "timestamp"),
		AlarmManagerContract.qualifyColumn("sms_device", "dev_name"),
		AlarmManagerContract.qualifyColumn("sms_device", "phone_no"),
		AlarmManagerContract.qualifyColumn("sms_alarm", "msg_body"),
	};
	
	/**
	 * Must match the position of the group color in PROJECTION: _id, name, color gives index 2.
	 */
	private static final int COLOR_INDEX = 2;
	
	private static final String ORDER = "timestamp DESC";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Falls back to -1 (no group filter) when the key is absent.
			mAlarmGroupId = savedInstanceState.getLong(ALARM_GROUP_ID, -1);
			mSearchText = savedInstanceState.getString(SEARCH_TEXT);
			mSearchExpanded = savedInstanceState.getBoolean(SEARCH_EXPANDED);
		}
	}

	@Override
	public void onCreateAdapter() {
		setEmptyText(getString(R.string.empty_alarm_list));
		setupAdapter(R.layout.alarm_list_item, FROM, TO);

		// Used for groups whose color column is null.
		mDefaultColor = getResources().getColor(
				R.color.abs__primary_text_holo_light);
	}

	@Override
	public CursorLoader onCreateCursorLoader(Bundle args) {
		String[] selectionArgs = null;
		StringBuilder selectionBuilder = new StringBuilder();

		if (mAlarmGroupId != -1) {
			// The id is concatenated as a number rather than bound as an argument, so
			// selectionArgs only has to cover the search clause.
			selectionBuilder.append("alarm_group._id=" + mAlarmGroupId);
		}

		if (!TextUtils.isEmpty(mSearchText)) {
			if (selectionBuilder.length() != 0) {
				// The parentheses are needed because the search clause is a chain of ORs. With
				// group 3 and a search, this gives "alarm_group._id=3 AND (… OR …)". Without them,
				// AND would bind tighter and the group filter would apply only to the first LIKE.
				selectionBuilder.append(" AND (");
				selectionBuilder.append(SELECTION_SEARCH);
				selectionBuilder.append(")");
			} else {
				selectionBuilder.append(SELECTION_SEARCH);
			}

			// Wildcards on both sides match the text anywhere in a column. For example, "pump"
			// becomes "%pump%".
			String selArg = "%" + mSearchText + "%";
			selectionArgs = new String[] { selArg, selArg, selArg,
					selArg };
		}
		
		String selString = selectionBuilder.toString();
		// An empty builder becomes a null selection, so no WHERE clause is applied and all alarms
		// are loaded.
		String selection = TextUtils.isEmpty(selString) ? null : selString;
		
		return new CursorLoader(getActivity(), 
				AlarmManagerContract.SMS_ALARM_DEVICE_GROUP_URI, 
				PROJECTION, 
				selection, 
				selectionArgs,
				ORDER);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_menu, menu);

		mSearchItem = menu.findItem(R.id.menu_search);

		// Expanding before the listener is attached means this restore does not trigger
		// onMenuItemActionExpand.
		if (mSearchExpanded) {
			mSearchItem.expandActionView();
		}
		mSearchItem.setOnActionExpandListener(this);

		mSearchView = (SearchView) mSearchItem.getActionView();
		// Restyles two internal ActionBarSherlock SearchView parts, looked up by their library
		// ids.
		mSearchView.findViewById(R.id.abs__search_plate).setBackgroundResource(R.drawable.textfield_searchview);
		mSearchView.findViewById(R.id.abs__search_close_btn).setBackgroundResource(R.drawable.selectable_background_usms);

		mSearchView.setQueryHint(getString(R.string.hint_search_alarms));
		mSearchView.setOnQueryTextListener(this);

		if (!TextUtils.isEmpty(mSearchText)) {
			mSearchView.setQuery(mSearchText, false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putLong(ALARM_GROUP_ID, mAlarmGroupId);
		outState.putBoolean(SEARCH_EXPANDED, mSearchExpanded);

		// A null text is not stored, so on restore getString returns null and no search is
		// applied.
		if (mSearchText != null) {
			outState.putString(SEARCH_TEXT, mSearchText);
		}
	}

	@Override
	public boolean setItemViewValue(View view, Cursor cursor, int columnIndex) {

		// Returning false for other views lets SimpleCursorAdapter bind them itself, as happens
		// for alarm_text.
		boolean handled = true;

		switch (view.getId()) {
		case R.id.alarm_group: {
			TextView textView = (TextView) view;
			textView.setText(cursor.getString(columnIndex));

			// set the group color
			int color = cursor.isNull(COLOR_INDEX) ? mDefaultColor : cursor
					.getInt(COLOR_INDEX);
			// The color comes from the fixed COLOR_INDEX, not from columnIndex, which here points
			// at the group name.
			textView.setTextColor(color);
			break;
		}
		case R.id.time: {
			// The column is treated as seconds and scaled to milliseconds. For example, 1700
			// becomes 1,700,000.
			long timeStamp = cursor.getLong(columnIndex) * 1000;
			String timeString = Utils.formatDate(getActivity(),
					timeStamp);
			TextView textview = (TextView) view;
			textview.setText(timeString);
			break;
		}
		case R.id.dev_name: {
			// Tells apart the two FROM columns that are bound to this one view.
			if (columnIndex == cursor.getColumnIndex("dev_name")) {
				// A null name clears the tag left by the row this recycled view showed before.
				view.setTag(cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex));
			} else {
				// The tag was set when dev_name was bound for this same row, just before phone_no.
				String devName = (String) view.getTag();

				// With no device name only the phone number is shown. Otherwise the result is
				// "name, phone", for example "Pump, 555".
				if (TextUtils.isEmpty(devName)) {
					((TextView) view).setText(cursor.getString(columnIndex));
				} else {
					StringBuilder builder = new StringBuilder(devName);
					((TextView) view).setText(builder.append(", ")
							.append(cursor.getString(columnIndex)).toString());
				}
			}
			break;
		}
		default: {
			handled = false;
		}
		}
		return handled;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = mCursorAdapter.getCursor();
		// Positions the adapter's cursor on the clicked row, then copies that row into
		// ContentValues so the detail screen receives plain values rather than a cursor.
		cursor.moveToPosition(position);

		ContentValues values = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cursor, values);

		Intent intent = new Intent(getActivity(), AlarmDetailActivity.class);
		intent.putExtra(AlarmDetailActivity.EXTRA_CONTENT, values);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Consumes clicks on the search item; expanding it is handled through the action-view
		// listener.
		if (item.getItemId() == R.id.menu_search) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextualActionItemClicked(ActionMode mode, MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.menu_delete: {
			// Each selected id becomes one delete on its sms_alarm row URI, and all of them are
			// handed to BatchTask together.
			long[] alarmIds = mCursorAdapter.getSelectedIds();

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			for (int i = 0; i < alarmIds.length; i++) {
				Uri uri = AlarmManagerContract.getTableUri("sms_alarm",
						alarmIds[i]);
				operations.add(ContentProviderOperation.newDelete(uri).build());
			}

			new BatchTask(getActivity(), operations).execute();

			// Finishing the mode with no tag makes onDestroyActionMode clear the selection.
			mActionMode.finish();
			handled = true;
			break;
		}
		}
		return handled;
	}

	/**
	 * Does not restart the loader; the id takes effect when the loader is next created.
	 */
	public void setAlarmGroupId(long alarmGroupId) {
		this.mAlarmGroupId = alarmGroupId;
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		this.mSearchExpanded = true;
		
		enableTabs(false);
		return true;
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		// Collapsing drops the search text and reloads the unfiltered list.
		this.mSearchText = "";
		reQuery();
		this.mSearchExpanded = false;
		
		enableTabs(true);
		return true;
	}
	
	private void enableTabs(boolean enableTabs) {
		Activity activity = getActivity();
		// Tabs are only toggled when the activity is MainActivity and its current pager item is 1.
		if (activity instanceof MainActivity && ((MainActivity) activity).getCurrentPagerItem() == 1) {
			((MainActivity) activity).setTabsEnabled(enableTabs);
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Filtering already happened in onQueryTextChange, so submitting only hides the keyboard,
		// and only when there is text.
		if (!TextUtils.isEmpty(query)) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		}
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Every keystroke restarts the loader. Returning false leaves the SearchView's default
		// handling in place.
		this.mSearchText = newText;
		reQuery();
		
		return false;
	}
}
