/*
 * Shows one alarm group: a retained AlarmListFragment holds its alarms, and a cursor loader on the
 * group row fills the action-bar title, subtitle, title color and the activation switch. The
 * switch is created in onCreateOptionsMenu, and the loader starts only after it exists, because
 * onLoadFinished writes to it. A tap on the switch animates it at once and writes the new status
 * after the animation delay through switchRunnable. Deleting asks for confirmation, then queues
 * the delete in a BatchTask and closes the activity.
 */
package com.brilavex.usms;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdView;
import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.io.BatchTask;
import com.brilavex.usms.uielems.ColoredTextSwitcher;
import com.brilavex.usms.util.Utils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * Activity that displays the list of alarms that belong to one alarm-group.
 * Handles deleting of the alarm-group and switching its activation.
 * <p/>
 * Pass the ID of the alarm-group as extra {@link #EXTRA_GROUP_ID} in the intent.
 */
public class AGActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> ,ISimpleDialogListener ,View.OnClickListener{

	public static final String TAG_FRAGMENT = "alarm_list_fragment";
	public static final String EXTRA_GROUP_ID = "extra_group_id";

	/**
	 * Group row id from the intent, or -1 when the extra is absent.
	 */
	private long mGroupId;
	private int mDefaultColor;
	/**
	 * Status as last read by the loader; both the tap animation and the stored value are derived
	 * from it.
	 */
	private boolean activated;
    private Handler handler = new Handler();

	private ColoredTextSwitcher cSwitch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// After recreation the fragment manager restores the fragment under TAG_FRAGMENT, so only
		// a newly created fragment is given the group id and added.
		AlarmListFragment list = (AlarmListFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		mGroupId = getIntent().getLongExtra(EXTRA_GROUP_ID, -1L);
        mDefaultColor = getResources().getColor(R.color.abs__primary_text_holo_light);
		if (list == null) {
			list = new AlarmListFragment();
			list.setAlarmGroupId(mGroupId);
			getSupportFragmentManager().beginTransaction().add(R.id.container, list, TAG_FRAGMENT).commit();
		}

        // load ad
		AdView adView = (AdView) findViewById(R.id.adView);
		Utils.loadAd(adView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.alarm_group_menu, menu);
		getSupportMenuInflater().inflate(R.menu.switch_menu, menu);
		View view = menu.findItem(R.id.menu_switch).getActionView();
		cSwitch = (ColoredTextSwitcher) view.findViewById(R.id.colored_switch);
        cSwitch.setOnClickListener(this);
		Utils.expandTouchArea(cSwitch);
		// Started here rather than in onCreate so that cSwitch is set before onLoadFinished uses
		// it.
		getSupportLoaderManager().initLoader(0, null, this);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_edit:
			Intent intent = new Intent(this, AGEditActivity.class);
			intent.putExtra(AGEditActivity.EXTRA_GROUP_ID, mGroupId);
			startActivity(intent);
			break;
		case R.id.menu_delete:
			SimpleDialogFragment.createBuilder(this, getSupportFragmentManager())
                    .setMessage(R.string.msg_delete_group)
					.setPositiveButtonText(R.string.confirm)
					.setNegativeButtonText(R.string.cancel).show();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Uri uri = AlarmManagerContract.getTableUri("alarm_group", mGroupId);
		return new CursorLoader(this, uri, new String[] { "name",
                "description", "color", "status" }, null,
                null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// An empty cursor, for example when the row no longer exists, leaves the action bar and
		// switch unchanged.
		if (!cursor.moveToFirst())
			return;
		ActionBar abs = getSupportActionBar();
		abs.setTitle(cursor.getString(0));
		String description = cursor.getString(1);
		if (!TextUtils.isEmpty(description))
			abs.setSubtitle(description);

		// getIdentifier returns 0 when the platform has no such id, and the ActionBarSherlock
		// title view id is used instead.
		int titleResId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		if (titleResId == 0) {
			titleResId = R.id.abs__action_bar_title;
		}
        // A NULL color column falls back to the theme's primary text color read in onCreate.
        int color = cursor.isNull(2) ? mDefaultColor : cursor.getInt(2);
        ((TextView) findViewById(titleResId)).setTextColor(color);
        cSwitch.setActivatedColor(color);
        // check database representation of state
        activated = cursor.getInt(3) == 1;
		cSwitch.setSwitch(activated);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// requestCode is ignored because this dialog is the only one the activity shows.
		Uri uri = AlarmManagerContract.getTableUri("alarm_group", mGroupId);
		new BatchTask(this, ContentProviderOperation.newDelete(uri).build()).execute();
		Toast.makeText(this, R.string.toast_alarm_group_deleted, Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// don't care
	}

    // activation switch switches (view in action bar)
    @Override
    public void onClick(View view) {
        cSwitch.animateSwitch(!activated);
        // Dropping a pending runnable means a burst of taps leaves only one scheduled write.
        handler.removeCallbacks(switchRunnable);
        // wait for animation to end, then fire put to db
        handler.postDelayed(switchRunnable, ColoredTextSwitcher.ANI_DURATION);
    }

    private Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            // The selection is built from the numeric id, so no selection arguments are needed.
            String selection = BaseColumns._ID + "=" + mGroupId;
            ContentValues cv = new ContentValues();
            // Writes the inverse of the loaded state: with activated true the row gets 0, with
            // false it gets 1.
            cv.put("status", activated ? 0 : 1);
            getContentResolver().update(AlarmManagerContract.getTableUri("alarm_group"), cv, selection, null);
        }
    };
}
