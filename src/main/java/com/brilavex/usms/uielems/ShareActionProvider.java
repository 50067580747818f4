package com.brilavex.usms.uielems;

import android.content.Context;

/**
 * The ActionBarSherlock share action provider under the app's name, for share_menu.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

    public ShareActionProvider(Context context) {
        super(context);
    }
}
