/*
 * Base for objects that show and hide an activity's system UI around an anchor view. getInstance
 * picks a subclass by platform version, the subclasses implement setup, isVisible, hide and show,
 * and they report visibility changes through mOnVisibilityChangeListener.
 */
package com.brilavex.usms.util;

import android.os.Build;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Shows and hides the system UI of an activity. {@link #getInstance} gives the implementation
 * that fits the platform version.
 */
public abstract class SystemUiHider {

    /**
     * A listener that ignores every call, used whenever no real one is set.
     */
    private static final OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
        @Override
        public void onVisibilityChange(boolean visible) {
        }
    };

    protected SherlockActivity mActivity;

    protected View mAnchorView;

    /**
     * Never null, so the subclasses call it without a check.
     */
    protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

    public static SystemUiHider getInstance(SherlockActivity activity, View anchorView) {
        // Honeycomb (API 11) and later get SystemUiHiderHoneycomb; older versions get
        // SystemUiHiderBase.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new SystemUiHiderHoneycomb(activity, anchorView);
        } else {
            return new SystemUiHiderBase(activity, anchorView);
        }
    }

    protected SystemUiHider(SherlockActivity activity, View anchorView) {
        mActivity = activity;
        mAnchorView = anchorView;
    }

    public abstract void setup();

    public abstract boolean isVisible();

    public abstract void hide();

    public abstract void show();

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        // Null restores the ignoring listener instead of being stored.
        mOnVisibilityChangeListener = listener == null ? sDummyListener : listener;
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }
}
