package com.brilavex.usms.util;

import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * A base implementation of {@link SystemUiHider} that only shows and hides
 * the action bar.
 */
public class SystemUiHiderBase extends SystemUiHider {
    /**
     * Whether or not the system UI is currently visible.
     */
    private boolean mVisible = true;

    /**
     * Constructor not intended to be called by clients.
     */
    protected SystemUiHiderBase(SherlockActivity activity, View anchorView) {
        super(activity, anchorView);
    }

    @Override
    public void setup() {
        // Nothing to set up.
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }

    @Override
    public void hide() {
        mActivity.getSupportActionBar().hide();
        // The listener runs before mVisible is updated, so isVisible() called from inside the
        // callback still returns true.
        mOnVisibilityChangeListener.onVisibilityChange(false);
        mVisible = false;
    }

    @Override
    public void show() {
        mActivity.getSupportActionBar().show();
        // The listener runs before mVisible is updated, so isVisible() called from inside the
        // callback still returns false.
        mOnVisibilityChangeListener.onVisibilityChange(true);
        mVisible = true;
    }
}
