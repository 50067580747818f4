/*
 * Lists all alarm groups sorted by name, each row showing name, optional description, the number
 * of alarms and an activation switch tinted with the group color. Switch taps are animated at
 * once, recorded in pendingStates keyed by group id, and written after the animation delay by
 * updateBatchRunnable as one batch through the ContentResolver kept in resolver. A contextual
 * action mode edits the first selected group or deletes all selected groups after a confirmation
 * dialog. The empty view and a menu item both open AGEditActivity to create a group.
 */
package com.brilavex.usms;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.io.BatchTask;
import com.brilavex.usms.uielems.ColoredTextSwitcher;
import com.brilavex.usms.util.Utils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment containing list of alarm-groups.
 */
public class AGListFragment extends EditableListFragment implements ISimpleDialogListener {

	/**
	 * Positions in PROJECTION: _id is column 0 and color is column 4.
	 */
	private static final int ID_INDEX = 0;
	private static final int COLOR_INDEX = 4;
    /**
     * Shown once a group holds 1000 or more alarms: 999 shows "999", 1500 shows "999+".
     */
    private static final String MAX_COUNT = "999+";

	private static final String COLUMN_ALARM_COUNT = "alarm_count";
    private static final String ORDER = "name ASC";
	/**
	 * Matched by position with TO, so "status" binds to the switch and alarm_count to the count
	 * view.
	 */
	private static final String[] FROM = { "status", "name",
            "description", COLUMN_ALARM_COUNT};
	
	private static final int[] TO = { R.id.colored_switch, R.id.group_name, R.id.group_desc, R.id.alarm_count};
	
	// alarm_count holds the number of alarms in each group
	private static final String[] PROJECTION = { 
		AlarmManagerContract.qualifyColumn("alarm_group", "_id"),
		AlarmManagerContract.qualifyColumn("alarm_group", "status"),
		AlarmManagerContract.qualifyColumn("alarm_group", "name"),
		AlarmManagerContract.qualifyColumn("alarm_group", "description"),
		AlarmManagerContract.qualifyColumn("alarm_group", "color"),
		String.format(Locale.US, "COUNT(%s) AS %s", "sms_alarm._id", COLUMN_ALARM_COUNT)
	};
	
	private int mDefaultColor;
    private Handler handler = new Handler();
    // Taken while attached, so a batch that runs after the fragment is detached is still written.
    private ContentResolver resolver;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Taken in onViewCreated, while the fragment is attached and getActivity() is available.
		resolver = getActivity().getContentResolver();
		// The ListFragment's internal empty view is tried first, then a layout-supplied
		// android.R.id.empty.
		TextView emptyText = (TextView) view.findViewById(INTERNAL_EMPTY_ID);
		if (emptyText == null) {
			emptyText = (TextView) view.findViewById(android.R.id.empty);
		}
		emptyText.setBackgroundResource(R.drawable.selectable_background_usms);
		emptyText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		int dimen = getResources().getDimensionPixelSize(R.dimen.size_create_ag);
		Drawable img = getResources().getDrawable(R.drawable.img_create_ag);
		// Square bounds are required because setCompoundDrawables uses the drawable's own bounds,
		// unlike the WithIntrinsicBounds variant.
		img.setBounds(0, 0, dimen, dimen);
		emptyText.setCompoundDrawables(null, img, null, null);
		
		// With a default padding of 16 px this gives 8 px between image and text and padding of
		// 16, 8, 16, 16.
		dimen = getResources().getDimensionPixelSize(R.dimen.padding_default);
		emptyText.setCompoundDrawablePadding(dimen/2);
		emptyText.setPadding(dimen,dimen/2,dimen,dimen);

		emptyText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createAlarmGroup();
			}
		});
	}

	@Override
	public void onCreateAdapter() {
        setItemsEditable(true);
        setEmptyText(getString(R.string.action_create_alarm_group));
        setupAdapter(R.layout.alarm_group_list_item, FROM, TO);
        mDefaultColor = getResources().getColor(R.color.accent_usms);
	}

	@Override
	public CursorLoader onCreateCursorLoader(Bundle args) {
		return new CursorLoader(getSherlockActivity(), 
				AlarmManagerContract.SMS_ALARMS_GROUPED_BY_AG_URI,
				PROJECTION, null, null, ORDER);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.alarm_group_list_menu, menu);
	}
	
	@Override
	public boolean setItemViewValue(View v, Cursor c, int columnIndex) {
		TextView tv;
		boolean update = true;
		switch (v.getId()) {
		case R.id.colored_switch:
			final ColoredTextSwitcher cSwitch = (ColoredTextSwitcher) v;
            // increase hot spot to easier hit the button
            Utils.expandTouchArea(cSwitch);
            // A status of 1 means on.
            final boolean wasOn = c.getInt(columnIndex) == 1;
            // Read at bind time so the listener below captures the id of the row this view
            // currently shows.
            final long id = c.getLong(ID_INDEX);
            cSwitch.setSwitch(wasOn);
            cSwitch.setActivatedColor(c.isNull(COLOR_INDEX) ? mDefaultColor : c.getInt(COLOR_INDEX));
            // Rows are recycled, so the listener is replaced on every bind to capture this row's
            // id. Each tap flips the state the switch shows, so a second tap undoes the first.
            cSwitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Uses the switch's displayed state instead of wasOn, so repeated taps keep
                    // alternating between on and off.
                    final boolean on = !cSwitch.isSwitchActivated();
                    cSwitch.animateSwitch(on);
                    // A later tap on the same group overwrites its entry, so only the last state
                    // before the flush is written.
                    pendingStates.put(id, on);
                    handler.removeCallbacks(updateBatchRunnable);
                    // delay batch update for better UI performance
                    handler.postDelayed(updateBatchRunnable, ColoredTextSwitcher.ANI_DURATION);
                }
            });
			break;
		case R.id.group_name:
			tv = (TextView) v;
			tv.setText(c.getString(columnIndex));
            tv.setTextColor(c.isNull(COLOR_INDEX) ? mDefaultColor : c.getInt(COLOR_INDEX));
			break;
		case R.id.group_desc:
			// A NULL or empty description hides the view entirely so the row collapses to the
			// name.
			if (!c.isNull(columnIndex)
					&& !TextUtils.isEmpty(c.getString(columnIndex))) {
				v.setVisibility(View.VISIBLE);
				tv = (TextView) v;
				tv.setText(c.getString(columnIndex));
			} else {
				v.setVisibility(View.GONE);
			} 
			break;
		case R.id.alarm_count:
			int count = c.getInt(columnIndex);
			String text = count < 1000 ? String.valueOf(count) : MAX_COUNT;
			((TextView) v).setText(text);
			break;
		default:
			update = false;
			break;
		}
		return update;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        // id is the row's _id from the cursor, which the group screen reads as its extra.
        Intent intent = new Intent(getActivity(), AGActivity.class);
        intent.putExtra(AGActivity.EXTRA_GROUP_ID, id);
        startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.menu_create_alarm_group:
			createAlarmGroup();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public boolean onContextualActionItemClicked(ActionMode mode, MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_edit:
			// Edit works on one group, so only the first selected id is used.
			long id = mCursorAdapter.getSelectedIds()[0];
			// The action mode is ended before starting the editor.
			mode.finish();
			Intent intent = new Intent(getActivity(), AGEditActivity.class);
			intent.putExtra(AGEditActivity.EXTRA_GROUP_ID, id);
			startActivity(intent);
			break;
		case R.id.menu_delete:
			SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                    .setMessage(R.string.msg_delete_group)
					.setPositiveButtonText(R.string.confirm)
					.setNegativeButtonText(R.string.cancel).show();
			break;

		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// The selection is read here, and the action mode is finished only afterwards, because the
		// delete needs the ids still selected.
		long[] ids = mCursorAdapter.getSelectedIds();
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (int i = 0; i < ids.length; i++) {
            Uri uri = AlarmManagerContract.getTableUri("alarm_group", ids[i]);
			operations.add(ContentProviderOperation.newDelete(uri).build());
		}
		// Each selected group becomes its own delete operation, and BatchTask applies them
		// together.
		new BatchTask(getActivity(), operations).execute();
		mActionMode.finish();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// Cancelling also ends the action mode, so the selection is cleared either way.
		mActionMode.finish();
	}

	private void createAlarmGroup() {
        Intent intent = new Intent(getActivity(), AGEditActivity.class);
        startActivity(intent);
	}

    private LongSparseArray<Boolean> pendingStates = new LongSparseArray<Boolean>();

    // writes all collected switch changes to the db in one batch
    private Runnable updateBatchRunnable = new Runnable() {
        @Override
        public void run() {
            // Each pending entry becomes one update setting status to 1 for on and 0 for off,
            // filtered by the group's _id.
            int count = pendingStates.size();
            if (pendingStates.size()>0) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                for (int i = 0; i < count; i++) {
                    String selection = BaseColumns._ID + "=" + pendingStates.keyAt(i);
                    int status = pendingStates.valueAt(i) ? 1 : 0;
                    ContentProviderOperation op = ContentProviderOperation.newUpdate(AlarmManagerContract.getTableUri("alarm_group"))
                            .withSelection(selection, null).withValue("status", status).build();
                    operations.add(op);
                }
                try {
                    resolver.applyBatch(AlarmManagerContract.CONTENT_AUTHORITY, operations);
                    // Entries are cleared only after applyBatch returns; if it throws, they remain
                    // and are sent again with the next flush.
                    pendingStates.clear();
                }catch (Exception e){

                }
            }
        }
    };
}
