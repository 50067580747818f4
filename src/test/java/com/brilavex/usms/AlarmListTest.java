/*
 * Robolectric tests of the all-alarms list. setUp seeds two groups, two devices and three alarms,
 * and allAlarms launches the main screen, selects the second tab and waits for three rows. The
 * helpers read a row as the pipe-joined text of its group, time, device and message views, and
 * type into the wrapped action-bar SearchView. Tests cover row order and content, a live update
 * when an alarm is inserted, search filtering on the main and group screens, the detail screen's
 * answer and delete actions, hiding the call action, and deleting a multi-selection.
 */
package com.brilavex.usms;

import static com.brilavex.usms.TestUtil.alarm;
import static com.brilavex.usms.TestUtil.column;
import static com.brilavex.usms.TestUtil.device;
import static com.brilavex.usms.TestUtil.group;
import static com.brilavex.usms.TestUtil.idle;
import static com.brilavex.usms.TestUtil.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.widget.SearchView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    /**
     * As a JUnit rule it wraps the whole test, setUp included, so the seeding below already runs
     * inside it.
     */
    @Rule
    public final TestRule providers = ShadowTreeContentResolver.providersOfThisTest();

    /**
     * Kept so tests can add a device to the pumps group and open its group screen by id.
     */
    private long pumps;

    @Before
    public void setUp() {
        // The second argument is the colour the list and detail screens are expected to show;
        // valves passes null.
        pumps = group("pumps", 0xff0000ff, 1);
        long pump = device(pumps, "pump", "+4930123456");
        // This device has an empty name, and its rows are expected to show only the number.
        long valve = device(group("valves", null, 1), "", "+4930654321");
        // The valve alarm is newest, low pressure is next and high pressure is oldest, so a
        // newest-first list reads valve, low, high at positions 0, 1 and 2.
        alarm(pump, 1797415200L, "low pressure");
        alarm(valve, 1797415300L, "door open");
        alarm(pump, 1797415100L, "high pressure");
    }

    private static MainActivity allAlarms() {
        MainActivity activity = MainActivityTest.launch().get();
        ActionBar bar = activity.getSupportActionBar();
        // Tab 1 is the all-alarms page; the wait for three children depends on the three alarms
        // from setUp.
        bar.selectTab(bar.getTabAt(1));
        waitUntil(() -> list(activity).getChildCount() == 3);
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return ((AlarmListFragment) MainActivityTest.page(activity, 1)).getListView();
    }

    private static String row(ListView list, int position) {
        android.view.View row = list.getChildAt(position);
        StringBuilder sb = new StringBuilder();
        // The id order sets the order of the expected strings: group, time, device, text; only the
        // first field has no separator.
        for (int id : new int[] { R.id.alarm_group, R.id.time, R.id.dev_name, R.id.alarm_text }) {
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /**
     * Sets the query without submitting it, then waits for exactly rows entries, so each call also
     * checks the filter result.
     */
    private static void search(android.app.Activity activity, String text, ListView list, int rows) {
        // ActionBarSherlock wraps its SearchView for the platform action bar
        android.view.ViewGroup wrapper = (android.view.ViewGroup) MainActivityTest.optionsMenu(activity)
                .findItem(R.id.menu_search).getActionView();
        ((SearchView) wrapper.getChildAt(0)).setQuery(text, false);
        waitUntil(() -> list.getCount() == rows);
    }

    @Test
    public void alarmsAreListedNewestFirstWithGroupTimeDeviceAndText() {
        MainActivity activity = allAlarms();
        ListView list = list(activity);
        // The seconds from setUp times 1000, so the expected time comes from the same formatDate
        // call the row should use.
        String time = com.brilavex.usms.util.Utils.formatDate(activity, 1797415200000L);

        // A named device shows as its name, a comma and its number.
        assertEquals("pumps | " + time + " | pump, +4930123456 | low pressure", row(list, 1));
        assertTrue(row(list, 0).startsWith("valves | "));
        assertTrue(row(list, 0).endsWith(" | +4930654321 | door open"));
        assertTrue(row(list, 2).endsWith("high pressure"));
        assertEquals(0xff0000ff, ((TextView) list.getChildAt(1).findViewById(R.id.alarm_group)).getCurrentTextColor());

        // a new row reuses a named row's view, but a device without a name shows its number alone
        alarm(TestUtil.insert("sms_device", "alarm_group_id", pumps, "phone_no", "+4930777777"), 1797415250L, "smoke");
        // 1797415250 lies between 1797415300 and 1797415200, so the new alarm sorts to position 1;
        // the text check makes the wait last until that row's view is rebound.
        waitUntil(() -> list.getCount() == 4 && row(list, 1).endsWith(" | smoke"));
        assertTrue(row(list, 1).endsWith(" | +4930777777 | smoke"));
    }

    @Test
    public void searchFiltersByEachFieldAndWithinAGroup() {
        MainActivity activity = allAlarms();
        MainActivityTest.optionsMenu(activity).findItem(R.id.menu_search).expandActionView();
        ListView list = list(activity);
        // The counts show which fields match: pump 2, part of the valve number 1, message text 2,
        // group name valves 1.
        search(activity, "pump", list, 2);
        search(activity, "654321", list, 1);
        search(activity, "pressure", list, 2);
        search(activity, "valves", list, 1);
        MainActivityTest.optionsMenu(activity).findItem(R.id.menu_search).collapseActionView();
        // Collapsing the search brings back all three alarms.
        waitUntil(() -> list.getCount() == 3);

        // The pumps group screen lists its two alarms, and its search stays within them: door, a
        // valves alarm, finds 0 and high finds 1.
        AGActivity group = Robolectric.buildActivity(AGActivity.class,
                new Intent(activity, AGActivity.class).putExtra(AGActivity.EXTRA_GROUP_ID, pumps)).setup().get();
        ListView groupList = ((AlarmListFragment) group.getSupportFragmentManager()
                .findFragmentByTag(AGActivity.TAG_FRAGMENT)).getListView();
        waitUntil(() -> groupList.getCount() == 2);
        MainActivityTest.optionsMenu(group).findItem(R.id.menu_search).expandActionView();
        search(group, "door", groupList, 0);
        search(group, "high", groupList, 1);
    }

    @Test
    public void tapOpensTheDetailsWhichAnswerAndDelete() {
        MainActivity activity = allAlarms();
        ListView list = list(activity);
        // Position 1 is low pressure; Robolectric only records the started intent, so the detail
        // screen is built from it.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class, intent).setup().get();

        // The group name is expected upper-cased, and the device name and number on two lines.
        assertEquals("PUMPS", ((TextView) detail.findViewById(R.id.alarm_group)).getText().toString());
        assertEquals(0xff0000ff, ((TextView) detail.findViewById(R.id.alarm_group)).getCurrentTextColor());
        assertEquals("pump\n+4930123456", ((TextView) detail.findViewById(R.id.alarm_name)).getText().toString());
        assertEquals("low pressure", ((TextView) detail.findViewById(R.id.msg_body)).getText().toString());
        assertTrue(MainActivityTest.optionsMenu(detail).findItem(R.id.menu_call).isVisible());
        shadowOf(detail).clickMenuItem(R.id.menu_sms);
        // SMS opens an sms: URI with the device number.
        assertEquals(Uri.parse("sms:+4930123456"), shadowOf(detail).getNextStartedActivity().getData());
        shadowOf(detail).clickMenuItem(R.id.menu_call);
        assertEquals(Intent.ACTION_CALL, shadowOf(detail).getNextStartedActivity().getAction());

        // Delete finishes the screen with a toast, and the list and table both drop to the other
        // two alarms.
        shadowOf(detail).clickMenuItem(R.id.menu_delete);
        assertTrue(detail.isFinishing());
        assertEquals(detail.getString(R.string.toast_alarm_deleted), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> list.getCount() == 2);
        assertEquals("door open,high pressure", column("sms_alarm", "msg_body", null));
    }

    @Test
    public void callIsHiddenForANumberThatIsNotPhoneLike() {
        // The content is built directly rather than from a list click; the number is not
        // phone-like, so the call item must be hidden.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("_id", 1L);
        values.put("name", "gateways");
        values.put("dev_name", "mail");
        values.put("phone_no", "pump@example.com");
        values.put("timestamp", 1797415200L);
        values.put("msg_body", "hello");
        AlarmDetailActivity detail = Robolectric.buildActivity(AlarmDetailActivity.class,
                new Intent().putExtra(AlarmDetailActivity.EXTRA_CONTENT, values)).setup().get();
        idle();
        assertFalse(MainActivityTest.optionsMenu(detail).findItem(R.id.menu_call).isVisible());
    }

    @Test
    public void selectedAlarmsAreDeletedTogether() {
        MainActivity activity = allAlarms();
        ListView list = list(activity);
        AlarmListFragment fragment = (AlarmListFragment) MainActivityTest.page(activity, 1);
        // Long-pressing positions 0 and 2 selects the valve and high pressure alarms.
        for (int position : new int[] { 0, 2 }) {
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                    list.getItemIdAtPosition(position));
        }
        idle();
        // With two alarms selected the Edit item is hidden.
        assertFalse(fragment.mActionMode.getMenu().findItem(R.id.menu_edit).isVisible());
        // The field holds the platform ActionMode inside the ActionBarSherlock wrapper, and its
        // menu can fire the delete item.
        android.view.ActionMode mode = ReflectionHelpers.getField(fragment.mActionMode, "mActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.menu_delete, 0));
        // Only position 1, low pressure, is left.
        waitUntil(() -> list.getCount() == 1);
        assertEquals("low pressure", ((TextView) list.getChildAt(0).findViewById(R.id.alarm_text)).getText().toString());
        assertEquals("low pressure", column("sms_alarm", "msg_body", null));
    }
}
