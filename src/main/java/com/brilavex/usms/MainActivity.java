/*
 * Hosts two swipeable tabs, the alarm group list and the all-alarms list, inside a pager under an
 * ad banner, and passes dialog button clicks on to the group list fragment. onCreate builds the
 * pager and restores the group fragment, tab position and tab-enabled flag from saved state. When
 * started with ACTION_INIT_ALARM, it opens AlarmActivity with the same extras. setTabsEnabled
 * keeps the action bar mode, adapter and pager swipe state in step, and its flag is what
 * onSaveInstanceState stores. A RESULT_OK from the AlarmActivity started in onCreate closes this
 * activity.
 */
package com.brilavex.usms;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.ActionBar;
import com.google.android.gms.ads.AdView;
import com.brilavex.usms.uielems.CustomViewPager;
import com.brilavex.usms.uielems.TabsAdapter;
import com.brilavex.usms.util.Utils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

public class MainActivity extends BaseActivity implements ISimpleDialogListener {

    // keys for saved instance state
    private static final String AG_LIST_FRAGMENT = "ag_list_fragment";
    private static final String TAB_POS = "tab_pos";
    private static final String TABS_ENABLED = "tabs_enabled";

    // other private constants
    private static final int REQUEST_ALARM = 15;

    public static final String ACTION_INIT_ALARM = "u_sms_init_alarm";

    private CustomViewPager mPager;
    private TabsAdapter mAdapter;
    private AGListFragment mAGListFragment;
    private boolean mTabsEnabled = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create the pager view
        mPager = new CustomViewPager(this);
        // A view created in code has no id, and the framework only saves and restores view state
        // for views that have one.
        mPager.setId(R.id.pager);
        mPager.setPageMargin((int) getResources().getDimension(R.dimen.pager_margin));
        setContentView(R.layout.activity_ads);
        ((FrameLayout) findViewById(R.id.container)).addView(mPager);
        Utils.loadAd((AdView) findViewById(R.id.adView));

        ActionBar actionBar = getSupportActionBar();

        // restore saved instance state, if available
        if (savedInstanceState != null) {
            // restore alarm group list fragment
            mAGListFragment = (AGListFragment) getSupportFragmentManager().getFragment(savedInstanceState, AG_LIST_FRAGMENT);
        }

        if (mAGListFragment == null) {
            mAGListFragment = new AGListFragment();
        }

        // create TabsAdapter now
        mAdapter = new TabsAdapter(this, mPager);

        mAdapter.addTab(
                actionBar.newTab().setIcon(R.drawable.ic_action_alarm_group)
                        .setText(R.string.tab_alarm_groups), mAGListFragment, null);
        mAdapter.addTab(actionBar.newTab().setIcon(R.drawable.ic_action_alarm)
                .setText(R.string.tab_all_alarms), new AlarmListFragment(), null);

        // Tab state is restored only after both tabs exist, because setTabsEnabled selects the
        // action bar item at the pager's current index and calls into the adapter; for example, a
        // saved TAB_POS of 1 moves the pager to the all-alarms tab.
        if (savedInstanceState != null) {
            // restore tabs enabled state 
            mTabsEnabled = savedInstanceState.getBoolean(TABS_ENABLED);
            setTabsEnabled(mTabsEnabled);
            // restore tab position
            mPager.setCurrentItem(savedInstanceState.getInt(TAB_POS));
        } else {
            // if no saved instance state (app is being opened now), then enable tabs
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        Intent in = getIntent();
        // An activity reopened from the recent apps list receives its original intent again; this
        // check stops an old ACTION_INIT_ALARM intent from opening AlarmActivity a second time.
        boolean launchedFromHistory = (in.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        if (in.getAction().equals(ACTION_INIT_ALARM) && !launchedFromHistory) {
            // create an intent for AlarmActivity
            Intent i = new Intent(this, AlarmActivity.class);
            i.putExtras(in.getExtras());
            // It is started for a result so that onActivityResult can finish this activity when
            // AlarmActivity returns RESULT_OK.
            startActivityForResult(i, REQUEST_ALARM);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction().equals(ACTION_INIT_ALARM)) {
            // create an intent for AlarmActivity
            Intent i = new Intent(this, AlarmActivity.class);
            i.putExtras(intent.getExtras());
            // Unlike onCreate, this start is not for a result, so a RESULT_OK from this
            // AlarmActivity does not close this activity.
            startActivity(i);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the current tab position
        outState.putInt(TAB_POS, getSupportActionBar().getSelectedNavigationIndex());
        // save tabs enabled state
        outState.putBoolean(TABS_ENABLED, mTabsEnabled);
        try {
            // The exception is caught and printed so state saving carries on; onCreate then finds
            // no stored fragment and creates a new one.
            getSupportFragmentManager().putFragment(outState, AG_LIST_FRAGMENT, mAGListFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ALARM && resultCode == RESULT_OK) {
            finish();
        }

    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        mAGListFragment.onPositiveButtonClicked(requestCode);
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        mAGListFragment.onNegativeButtonClicked(requestCode);
    }

    /**
     * Passing false locks the screen on the current page: navigation switches to standard mode and
     * swiping is turned off. Passing true syncs the action bar's tab selection to the pager's
     * current page before the adapter and pager are re-enabled.
     */
    public void setTabsEnabled(boolean enabled) {
        mTabsEnabled = enabled;
        getSupportActionBar().setNavigationMode(
                mTabsEnabled ? ActionBar.NAVIGATION_MODE_TABS : ActionBar.NAVIGATION_MODE_STANDARD);
        if (enabled) {
            getSupportActionBar().setSelectedNavigationItem(mPager.getCurrentItem());
        }
        mAdapter.setTabsEnabled(enabled);
        mPager.setSwingEnabled(enabled);
    }

    public int getCurrentPagerItem() {
        return mPager.getCurrentItem();
    }
}
