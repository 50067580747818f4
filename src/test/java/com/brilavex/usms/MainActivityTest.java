/*
 * Robolectric tests of the main screen, plus helpers that other tests call. launch starts the
 * activity from the package's launcher intent, page finds a pager fragment by its tag, optionsMenu
 * reaches the platform menu by reflection, and swipe drags across a view. Tests cover the two tabs
 * and their pages, keeping tab and page in step, search turning off tabs and swiping on page 1,
 * menu navigation, tab state across recreation, and creating a first group from the empty list.
 */
package com.brilavex.usms;

import static com.brilavex.usms.TestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.brilavex.usms.uielems.CustomViewPager;
import com.brilavex.usms.uielems.TwoLineEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final TestRule providers = ShadowTreeContentResolver.providersOfThisTest();

    /**
     * The real launcher intent is used, so the manifest's launcher entry decides which activity
     * starts; idling lets pending main-looper work run before callers read views.
     */
    static ActivityController<MainActivity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brilavex.usms");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    static Fragment page(MainActivity activity, int position) {
        // FragmentPagerAdapter tags its pages in this form, from the pager id and the position.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Test
    public void launcherShowsTwoTabsOverBothListsAndHidesTheAd() {
        MainActivity activity = launch().get();
        ActionBar bar = activity.getSupportActionBar();

        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals("alarm groups", bar.getTabAt(0).getText());
        assertEquals("all alarms", bar.getTabAt(1).getText());
        assertTrue(page(activity, 0) instanceof AGListFragment);
        assertTrue(page(activity, 1) instanceof AlarmListFragment);
        // The ad view is expected to be hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void tabsAndPagesStayInStep() {
        MainActivity activity = launch().get();
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.pager);
        ActionBar bar = activity.getSupportActionBar();

        bar.selectTab(bar.getTabAt(1));
        idle();
        assertEquals(1, pager.getCurrentItem());
        // Only the page on screen gets the user-visible hint.
        assertFalse(page(activity, 0).getUserVisibleHint());
        assertTrue(page(activity, 1).getUserVisibleHint());

        // Dragging right from x 20 to 300 goes back to page 0, and the tab follows.
        swipe(pager, 20, 300);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, bar.getSelectedNavigationIndex());
    }

    @Test
    public void searchOnSecondPageDisablesTabsAndSwiping() {
        MainActivity activity = launch().get();
        CustomViewPager pager = (CustomViewPager) activity.findViewById(R.id.pager);
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        idle();

        Menu menu = optionsMenu(activity);
        menu.findItem(R.id.menu_search).expandActionView();
        idle();
        // With search open the bar drops to standard navigation and the same swipe leaves page 1
        // in place.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
        swipe(pager, 20, 300);
        assertEquals(1, pager.getCurrentItem());

        menu.findItem(R.id.menu_search).collapseActionView();
        idle();
        // Collapsing the search restores tabs with tab 1 still selected, and swiping works again.
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(1, bar.getSelectedNavigationIndex());
        swipe(pager, 20, 300);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void infoAndSettingsOpenTheirScreensAndUpLeavesThem() {
        MainActivity activity = launch().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_info));
        assertEquals(InfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Built without an intent, since only the Up handling is checked.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    @Test
    public void recreationKeepsTheTab() {
        ActivityController<MainActivity> controller = launch();
        ActionBar bar = controller.get().getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        idle();

        controller.recreate();
        idle();
        MainActivity activity = controller.get();
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        // Both the tab index and the pager item survive recreation.
        assertEquals(1, activity.getCurrentPagerItem());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getSupportActionBar().getNavigationMode());
        assertTrue(page(activity, 0) instanceof AGListFragment);
    }

    @Test
    public void emptyGroupListOffersToCreateAGroup() {
        MainActivity activity = launch().get();
        // The empty view is expected to show the create-group text with a top drawable, which is
        // index 1 of the compound drawables.
        TextView empty = (TextView) page(activity, 0).getView().findViewById(0x00ff0001);

        assertEquals(activity.getString(R.string.action_create_alarm_group), empty.getText().toString());
        assertNotNull(empty.getCompoundDrawables()[1]);
        empty.performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(AGEditActivity.class.getName(), create.getComponent().getClassName());

        // Fills in a name and one phone number, then taps Done in the custom action bar view; the
        // new group should appear in the main list.
        AGEditActivity editor = Robolectric.buildActivity(AGEditActivity.class, create).setup().get();
        ((TextView) editor.findViewById(R.id.group_name)).setText("pumps");
        ((TwoLineEditText) ((ViewGroup) editor.findViewById(R.id.extendable_layout)).getChildAt(0))
                .getPhoneET().setText("+4930123456");
        editor.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        ListView list = ((AGListFragment) page(activity, 0)).getListView();
        TestUtil.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("pumps", ((TextView) list.getChildAt(0).findViewById(R.id.group_name)).getText().toString());
    }

    /** The platform menu that ActionBarSherlock fills for the action bar. */
    static Menu optionsMenu(android.app.Activity activity) {
        // Calls the window's private getPanelState for the options panel with false as its second
        // argument, then reads the panel's menu field; both are internal names of the platform
        // window.
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                ClassParameter.from(int.class, android.view.Window.FEATURE_OPTIONS_PANEL),
                ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    static void swipe(View view, int fromX, int toX) {
        // Every event uses t as its down time.
        long t = SystemClock.uptimeMillis();
        int y = view.getHeight() / 2;
        int x = fromX;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten moves 10 ms apart; from 20 to 300 each step adds 28 px, so x ends at 300.
        for (int i = 1; i <= 10; i++) {
            x = fromX + (toX - fromX) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event comes at t+120, after the last move at t+100, at the final x.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // Idles, waits a second and idles again, so work scheduled while the pager settles can
        // run.
        SystemClock.sleep(1000);
        idle();
    }
}
