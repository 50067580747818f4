/*
 * Robolectric tests of the alarm-group screens: the group list on the first page of the main
 * screen, the single-group screen AGActivity and their confirmation dialogs. Helpers launch the
 * main screen and wait for a row count, open a group by clicking its row and building the recorded
 * intent, find the coloured switch in the action bar, and fetch the latest dialog after idling.
 * Tests check that switch taps write status only after the animation delay and that quick taps are
 * written together. They also check delete confirmation removing a group with its devices and
 * alarms, row contents with a capped count, and edit and delete through the selection action mode,
 * including across recreation.
 */
package com.brilavex.usms;

import static com.brilavex.usms.TestUtil.alarm;
import static com.brilavex.usms.TestUtil.column;
import static com.brilavex.usms.TestUtil.device;
import static com.brilavex.usms.TestUtil.group;
import static com.brilavex.usms.TestUtil.idle;
import static com.brilavex.usms.TestUtil.insert;
import static com.brilavex.usms.TestUtil.resolver;
import static com.brilavex.usms.TestUtil.settle;
import static com.brilavex.usms.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavex.usms.db.AlarmManagerContract;
import com.brilavex.usms.uielems.ColoredTextSwitcher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

    @Rule
    public final TestRule providers = ShadowTreeContentResolver.providersOfThisTest();

    /**
     * Opaque blue in ARGB, set as a group colour and compared with text colours.
     */
    private static final int BLUE = 0xff0000ff;

    private static ListView groupList(MainActivity activity) {
        return ((AGListFragment) MainActivityTest.page(activity, 0)).getListView();
    }

    /**
     * Waits on child views rather than the adapter count, so rows are laid out before tests read
     * them.
     */
    private static MainActivity mainWithRows(int rows) {
        MainActivity activity = MainActivityTest.launch().get();
        waitUntil(() -> groupList(activity).getChildCount() == rows);
        return activity;
    }

    /**
     * Robolectric only records the started intent, so the group screen is built from it; waiting
     * for a title lets the group's data reach the action bar.
     */
    private static AGActivity openGroup(MainActivity main, int row) {
        ListView list = groupList(main);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Intent intent = shadowOf(main).getNextStartedActivity();
        AGActivity activity = Robolectric.buildActivity(AGActivity.class, intent).setup().get();
        waitUntil(() -> activity.getSupportActionBar().getTitle() != null);
        return activity;
    }

    /**
     * The switch sits inside the action view of the menu_switch item.
     */
    private static ColoredTextSwitcher actionBarSwitch(AGActivity activity) {
        return (ColoredTextSwitcher) MainActivityTest.optionsMenu(activity).findItem(R.id.menu_switch)
                .getActionView().findViewById(R.id.colored_switch);
    }

    /**
     * Idles first so pending main-looper work, which may show the dialog, has run before the
     * latest one is fetched.
     */
    private static AlertDialog confirmDialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void groupScreenShowsTheGroupAndOnlyItsAlarms() {
        long pumps = group("pumps", BLUE, 1);
        alarm(device(pumps, "pump", "+4930123456"), 100, "low");
        // The valves alarm checks that the group screen filters: only the pumps alarm appears.
        alarm(device(group("valves", null, 1), "valve", "+4930654321"), 200, "open");
        AGActivity activity = openGroup(mainWithRows(2), 0);

        assertEquals("pumps", activity.getSupportActionBar().getTitle());
        assertEquals("desc of pumps", activity.getSupportActionBar().getSubtitle());
        // Finds the platform action bar title view by its system id to check that it takes the
        // group colour.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        assertEquals(BLUE, ((TextView) activity.getWindow().getDecorView().findViewById(titleId)).getCurrentTextColor());
        AlarmListFragment list = (AlarmListFragment) activity.getSupportFragmentManager().findFragmentByTag(AGActivity.TAG_FRAGMENT);
        waitUntil(() -> list.getListView().getCount() == 1);
        assertEquals("low", ((TextView) list.getListView().getChildAt(0).findViewById(R.id.alarm_text)).getText().toString());
    }

    @Test
    public void actionBarSwitchWritesTheInverseStatusAfterTheAnimation() {
        group("pumps", BLUE, 1);
        AGActivity activity = openGroup(mainWithRows(1), 0);
        ColoredTextSwitcher cSwitch = actionBarSwitch(activity);
        // A group created with status 1 starts activated.
        assertTrue(cSwitch.isSwitchActivated());

        // Two clicks still end at 0, the inverse of the starting 1, not a double toggle back to 1;
        // until ANI_DURATION has passed the column still reads 1.
        cSwitch.performClick();
        cSwitch.performClick();
        assertEquals("1", column("alarm_group", "status", null));
        ShadowLooper.idleMainLooper(ColoredTextSwitcher.ANI_DURATION, TimeUnit.MILLISECONDS);
        assertEquals("0", column("alarm_group", "status", null));
        // The activity's private activated field then follows the stored status.
        waitUntil(() -> !(Boolean) ReflectionHelpers.getField(activity, "activated"));

        // One more click writes 1 after the delay, and the switch shows activated again.
        cSwitch.performClick();
        ShadowLooper.idleMainLooper(ColoredTextSwitcher.ANI_DURATION, TimeUnit.MILLISECONDS);
        assertEquals("1", column("alarm_group", "status", null));
        waitUntil(() -> (Boolean) ReflectionHelpers.getField(activity, "activated"));
        assertTrue(cSwitch.isSwitchActivated());
    }

    @Test
    public void deleteAsksAndConfirmDeletesTheGroupWithItsDevicesAndAlarms() {
        long pumps = group("pumps", BLUE, 1);
        alarm(device(pumps, "pump", "+4930123456"), 100, "low");
        MainActivity main = mainWithRows(1);
        AGActivity activity = openGroup(main, 0);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_delete));
        // The negative button keeps the group and leaves the screen open.
        confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());
        assertEquals("pumps", column("alarm_group", "name", null));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_delete));
        AlertDialog dialog = confirmDialog();
        assertEquals(activity.getString(R.string.msg_delete_group), shadowOf(dialog).getMessage().toString());
        // The positive button removes the alarm, device and group rows, finishes the screen with a
        // toast, and the main list empties.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits on the alarm table, then checks that the group and device tables are empty through
        // one concatenated string.
        waitUntil(() -> column("sms_alarm", "_id", null).isEmpty());
        assertEquals("", column("alarm_group", "_id", null) + column("sms_device", "_id", null));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.toast_alarm_group_deleted), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> groupList(main).getChildCount() == 0);
    }

    @Test
    public void groupListRowsShowSwitchNameDescriptionAndCount() throws Exception {
        // valves is inserted first, with status 0 and an empty description, yet it is expected as
        // the second row.
        long valves = insert("alarm_group", "name", "valves", "description", "", "status", 0);
        long pumps = group("pumps", BLUE, 1);
        long pump = device(pumps, "pump", "+4930123456");
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // A thousand alarms go in as one batch on the pumps device, and the row is expected to
        // show 999+ for them.
        for (int i = 0; i < 1000; i++) {
            ops.add(ContentProviderOperation.newInsert(AlarmManagerContract.getTableUri("sms_alarm"))
                    .withValue("dev_id", pump).withValue("msg_body", "m" + i).build());
        }
        resolver().applyBatch(AlarmManagerContract.CONTENT_AUTHORITY, ops);
        long valve = device(valves, "valve", "+4930654321");
        alarm(valve, 100, "open");
        ListView list = groupList(mainWithRows(2));

        View first = list.getChildAt(0);
        assertEquals("pumps", ((TextView) first.findViewById(R.id.group_name)).getText().toString());
        assertEquals(BLUE, ((TextView) first.findViewById(R.id.group_name)).getCurrentTextColor());
        assertEquals("desc of pumps", ((TextView) first.findViewById(R.id.group_desc)).getText().toString());
        assertEquals("999+", ((TextView) first.findViewById(R.id.alarm_count)).getText().toString());
        assertTrue(((ColoredTextSwitcher) first.findViewById(R.id.colored_switch)).isSwitchActivated());
        View second = list.getChildAt(1);
        // An empty description hides its view.
        assertEquals(View.GONE, second.findViewById(R.id.group_desc).getVisibility());
        assertEquals("1", ((TextView) second.findViewById(R.id.alarm_count)).getText().toString());
        assertFalse(((ColoredTextSwitcher) second.findViewById(R.id.colored_switch)).isSwitchActivated());

        // A new valves alarm moves that row's count from 1 to 2 without a relaunch.
        alarm(valve, 200, "closed");
        waitUntil(() -> "2".equals(((TextView) list.getChildAt(1).findViewById(R.id.alarm_count)).getText().toString()));
    }

    @Test
    public void switchTapsInQuickSuccessionAreWrittenTogether() {
        group("pumps", BLUE, 1);
        group("valves", null, 0);
        ListView list = groupList(mainWithRows(2));

        // Tap pumps, wait half the animation, tap valves, wait another half: the first delay has
        // passed but the table still reads "1,0", and after one more full duration both flips land
        // together as "0,1".
        list.getChildAt(0).findViewById(R.id.colored_switch).performClick();
        ShadowLooper.idleMainLooper(ColoredTextSwitcher.ANI_DURATION / 2, TimeUnit.MILLISECONDS);
        list.getChildAt(1).findViewById(R.id.colored_switch).performClick();
        ShadowLooper.idleMainLooper(ColoredTextSwitcher.ANI_DURATION / 2, TimeUnit.MILLISECONDS);
        assertEquals("1,0", column("alarm_group", "status", null));
        ShadowLooper.idleMainLooper(ColoredTextSwitcher.ANI_DURATION, TimeUnit.MILLISECONDS);
        assertEquals("0,1", column("alarm_group", "status", null));

        // Waits until the list cursor shows pumps at 0, so the next tap starts from the stored
        // value; it then writes 1, giving "1,1".
        waitUntil(() -> {
            android.database.Cursor row = (android.database.Cursor) list.getItemAtPosition(0);
            return row.getInt(row.getColumnIndex("status")) == 0;
        });
        idle();
        list.getChildAt(0).findViewById(R.id.colored_switch).performClick();
        ShadowLooper.idleMainLooper(ColoredTextSwitcher.ANI_DURATION, TimeUnit.MILLISECONDS);
        assertEquals("1,1", column("alarm_group", "status", null));
    }

    @Test
    public void selectionOffersEditForOneRowAndDeletesAfterConfirm() {
        group("pumps", BLUE, 1);
        group("valves", null, 1);
        group("tanks", null, 1);
        MainActivity activity = mainWithRows(3);
        AGListFragment fragment = (AGListFragment) MainActivityTest.page(activity, 0);
        ListView list = fragment.getListView();

        // With one row selected, Edit shows and the row takes the selection colour; Edit starts
        // AGEditActivity with that row's id.
        longPress(list, 0);
        assertEquals("1 selected", fragment.mActionMode.getTitle().toString());
        assertTrue(fragment.mActionMode.getMenu().findItem(R.id.menu_edit).isVisible());
        assertEquals(activity.getResources().getColor(R.color.list_selection_usms),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        actionItem(fragment, R.id.menu_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AGEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(list.getItemIdAtPosition(0), edit.getLongExtra(AGEditActivity.EXTRA_GROUP_ID, -1));

        // Pressing rows 0 and 2 gives a two-row selection, which hides Edit.
        longPress(list, 0);
        longPress(list, 2);
        assertEquals("2 selected", fragment.mActionMode.getTitle().toString());
        assertFalse(fragment.mActionMode.getMenu().findItem(R.id.menu_edit).isVisible());
        actionItem(fragment, R.id.menu_delete);
        // Declining ends the action mode but deletes nothing; the names are read sorted by name.
        confirmDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(fragment.mActionMode == null);
        settle();
        assertEquals("pumps,tanks,valves", column(AlarmManagerContract.getTableUri("alarm_group"), "name", null, "name"));

        // Confirming deletes rows 0 and 2 and leaves tanks as the single row.
        longPress(list, 0);
        longPress(list, 2);
        actionItem(fragment, R.id.menu_delete);
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("tanks", ((TextView) list.getChildAt(0).findViewById(R.id.group_name)).getText().toString());
        assertEquals("tanks", column("alarm_group", "name", null));
    }

    @Test
    public void selectionSurvivesRecreationAndConfirmReachesTheList() {
        group("pumps", BLUE, 1);
        group("valves", null, 1);
        // Delete is started before recreation; the confirm button of the dialog found afterwards
        // must still delete selected row 1, leaving pumps.
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        waitUntil(() -> groupList(controller.get()).getChildCount() == 2);
        longPress(groupList(controller.get()), 1);
        actionItem((AGListFragment) MainActivityTest.page(controller.get(), 0), R.id.menu_delete);
        idle();

        controller.recreate();
        waitUntil(() -> groupList(controller.get()).getChildCount() == 2);
        confirmDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> column("alarm_group", "name", null).equals("pumps"));
    }

    /**
     * Calls the listener directly, as a long press would, then idles so the action mode can
     * update.
     */
    private static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        idle();
    }

    /** Clicks an item of the platform action mode that ActionBarSherlock wraps. */
    private static void actionItem(EditableListFragment fragment, int id) {
        // Reads the platform mode out of the ActionBarSherlock wrapper and asserts that the item
        // was handled.
        android.view.ActionMode mode = ReflectionHelpers.getField(fragment.mActionMode, "mActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(id, 0));
        idle();
    }
}
