/*
 * Links an action bar's tabs to a ViewPager whose pages are a fixed list of fragments. The
 * constructor installs the adapter as both the pager's adapter and its page listener, and addTab
 * appends a page and its tab together. From then on each side drives the other: a tab selection
 * moves the pager, and a page change selects the tab unless tabs are disabled.
 */
package com.brilavex.usms.uielems;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Pager adapter that keeps the action bar tabs and the pages in step: selecting a tab shows its
 * page, and swiping to a page selects its tab while tabs are enabled.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
        ViewPager.OnPageChangeListener {

    private final ActionBar mActionBar;
    private final ViewPager mViewPager;
    /**
     * Indexed by tab position, so tabs must reach the action bar only through addTab and in the
     * same order as their pages.
     */
    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
    private boolean mTabsEnabled = true;

    public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mActionBar = activity.getSupportActionBar();
        mViewPager = pager;
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(ActionBar.Tab tab, Fragment fragment, Bundle args) {
        if (args != null) {
            fragment.setArguments(args);
        }
        tab.setTabListener(this);
        mFragments.add(fragment);
        // The page count is updated before the tab is added, so if the action bar selects the new
        // tab at once, setCurrentItem already has that page.
        notifyDataSetChanged();
        mActionBar.addTab(tab);
    }

    /**
     * Only stops pages from selecting tabs; tab selections still move the pager.
     */
    public void setTabsEnabled(boolean enabled) {
        mTabsEnabled = enabled;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The action bar refuses a tab selection in standard navigation.
        if (mTabsEnabled) {
            mActionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
