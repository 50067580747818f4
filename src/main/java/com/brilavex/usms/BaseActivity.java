/*
 * Gives the activities that extend it one shared options menu: base_menu is inflated when the menu
 * is created, and a selected item either finishes the activity for Up or starts the Info or
 * Settings screen.
 */
package com.brilavex.usms;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * The options menu every screen shares: Info and Settings open their screens, Up leaves the
 * screen.
 */
public class BaseActivity extends SherlockFragmentActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.base_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up only finishes, so the user returns to whatever screen lies below in the back
            // stack.
            finish();
            return true;
        case R.id.menu_info:
            startActivity(new Intent(this, InfoActivity.class));
            return true;
        case R.id.menu_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
