package com.brilavex.usms.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {

    /**
     * Whether or not the system UI is currently visible. This is cached from
     * the system UI visibility change listener.
     */
    private boolean mVisible = true;

    /**
     * The flags to pass to {@link View#setSystemUiVisibility(int)} when the
     * system UI is shown.
     */
    private int mShowFlags;

    /**
     * The flags to pass to {@link View#setSystemUiVisibility(int)} when the
     * system UI is hidden.
     */
    private int mHideFlags;

    /**
     * The flags to test the system UI visibility against to see whether the
     * system UI is hidden.
     */
    private int mTestFlags;

    /**
     * When the system's visibility changes, this listener hide or shows the
     * action bar and then propagates the intercepted visibility change to any
     * listeners using this class.
     */
    private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int vis) {
            // Test against mTestFlags to see if the system UI is hidden.
            if ((vis & mTestFlags) != 0) {
                mActivity.getSupportActionBar().hide();
                // Pass the event to any listeners using this class.
                mOnVisibilityChangeListener.onVisibilityChange(false);
                // This mVisible hides the base-class field, which this class never updates.
                // isVisible() is overridden to read this one.
                mVisible = false;
            } else {
                mActivity.getSupportActionBar().show();
                // Pass the event to any listeners using this class.
                mOnVisibilityChangeListener.onVisibilityChange(true);
                mVisible = true;
            }
        }

    };

    /**
     * Constructor not intended to be called by clients.
     */
    protected SystemUiHiderHoneycomb(SherlockActivity activity, View anchorView) {
        super(activity, anchorView);

        // SYSTEM_UI_FLAG_VISIBLE is zero, so showing clears every flag. The test flag equals the
        // hide flag, so a hide() call comes back through the listener as hidden.
        mShowFlags = View.SYSTEM_UI_FLAG_VISIBLE;
        mHideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        mTestFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    @Override
    public void setup() {
        // Call setup() before hide() or show(). Without it the action bar and listeners never
        // react, and isVisible() stays true.
        mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
    }

    @Override
    public void hide() {
        // State is not changed here. The action bar, the listeners and mVisible are updated only
        // when the system calls back.
        mAnchorView.setSystemUiVisibility(mHideFlags);
    }

    @Override
    public void show() {
        mAnchorView.setSystemUiVisibility(mShowFlags);
    }

    @Override
    public boolean isVisible() {
        return mVisible;
    }
}
