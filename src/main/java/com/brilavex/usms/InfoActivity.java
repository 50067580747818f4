/*
 * Shows an info screen with a header that has clickable links and the installed version name, and
 * puts a share button in the action bar. onCreate builds the view. onCreateOptionsMenu adds the
 * share menu and connects a ShareActionProvider to a plain-text send intent. It then lets the base
 * class add its items and hides the info and settings entries.
 */
package com.brilavex.usms;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.brilavex.usms.uielems.ShareActionProvider;

public class InfoActivity extends BaseActivity {

    private ShareActionProvider shareProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_info);

        TextView headerTextView = (TextView) findViewById(R.id.info_header);
        // The string resource is parsed as HTML so its anchor tags become spans; the
        // LinkMovementMethod set below is what makes those spans respond to taps.
        Spanned header = Html.fromHtml(getString(R.string.desc_app_info_header));
        headerTextView.setText(header);
        headerTextView.setLinkTextColor(getResources().getColor(R.color.accent_usms));
        headerTextView.setMovementMethod(LinkMovementMethod.getInstance());
        headerTextView.setTextColor(getResources().getColor(android.R.color.primary_text_light));

        PackageManager pm = getPackageManager();
        try {
            // Flags 0 asks for no extra package data, since only versionName is read; if the
            // lookup fails, the version view keeps the text from its layout.
            PackageInfo pkgInfo = pm.getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.version)).setText(getString(R.string.version, pkgInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.share_menu, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_share);
        // The cast requires the menu XML to declare this project's ShareActionProvider for
        // menu_share; any other provider type throws ClassCastException here.
        shareProvider = (ShareActionProvider) item.getActionProvider();

        // Set history filename
        shareProvider.setShareHistoryFileName("share_history.xml");

        // Set default share intent
        shareProvider.setShareIntent(getDefaultIntent());

        // The base menu is added after the share item, and the hide calls below run after it so
        // they act on the entries it contributed.
        super.onCreateOptionsMenu(menu);

        // disable and hide relevant menu items
        menu.findItem(R.id.menu_info).setEnabled(false).setVisible(false);
        menu.findItem(R.id.menu_settings).setEnabled(false).setVisible(false);

        return true;
    }

    private Intent getDefaultIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // NO_HISTORY keeps the chosen share target out of the back stack once the user leaves it.
        // CLEAR_WHEN_TASK_RESET clears it when the task is reset from the launcher.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.brilavex.usms");
        return intent;
    }
}
