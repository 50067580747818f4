/*
 * A ViewPager whose drag handling can be turned off: while it is disabled, both touch hooks return
 * false before the pager sees the event.
 */
package com.brilavex.usms.uielems;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off.
 */
public class CustomViewPager extends ViewPager {

    private boolean mSwingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwingEnabled(boolean enabled) {
        mSwingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting leaves every touch to the page's own views, so buttons and lists on a
        // page keep working while swiping is off.
        return mSwingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mSwingEnabled && super.onTouchEvent(event);
    }
}
