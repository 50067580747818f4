/*
 * Launches the app's launcher activity as a home screen would and prints what the main screen
 * shows: the action bar title, each tab with the selected one marked, and every list with its row
 * count and visible rows. It runs under Robolectric, asserts nothing and is run on its own rather
 * than with the tests. Data and control go from the launcher intent to the built activity, then
 * through a recursive walk of its view tree.
 */
package com.brilavex.usms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as the launcher does and prints what the main screen shows. Run it with the
 * README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Looks up the launcher entry of this package only, so the started activity is the one the
        // manifest declares for the launcher.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        ResolveInfo info = found.get(0);
        // The found component is set explicitly and the package cleared, leaving an intent like
        // the launcher's own.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        launcher.setPackage(null);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        // the lists load on background threads
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ActionBar bar = ((SherlockFragmentActivity) activity).getSupportActionBar();
        System.out.println("== " + info.activityInfo.name + " (resumed)");
        // The title is read from the platform action bar's title view when that id exists in the
        // window; otherwise from the ActionBarSherlock bar.
        int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        TextView title = (TextView) activity.getWindow().getDecorView().findViewById(titleId);
        System.out.println("action bar title: " + (title != null ? title.getText() : bar.getTitle()));
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + bar.getTabAt(i).getText()
                    + (i == bar.getSelectedNavigationIndex() ? " (selected)" : ""));
        }
        printLists(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first and prints each ListView it meets; a list's children are not
     * searched further.
     */
    private static void printLists(View view) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // getCount is the adapter's row count, while the loop prints only the rows that have
            // child views.
            System.out.println("list with " + list.getCount() + " rows");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + texts(list.getChildAt(i)));
            }
            View empty = list.getEmptyView();
            // The empty view's text is printed only when the list has no rows.
            if (list.getCount() == 0 && empty instanceof TextView) {
                System.out.println("  empty: " + ((TextView) empty).getText());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printLists(group.getChildAt(i));
            }
        }
    }

    /**
     * A TextView, including a subclass such as a button, gives its own text; a group gives its
     * descendants' non-empty texts in order, separated by " | ", so a row with title "pump" and
     * number "+4930123456" prints "pump | +4930123456"; any other view gives "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }
}
