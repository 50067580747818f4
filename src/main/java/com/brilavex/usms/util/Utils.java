/*
 * Static helpers shared across the app: date formatting, platform-version checks, dimming and
 * disabling views, widening a view's touch target, loading a styled banner ad, and launching SMS
 * or phone-call screens. Each method stands alone; none keeps state between calls.
 */
package com.brilavex.usms.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.brilavex.usms.R;

public class Utils {
    /**
     * Formats show both date and time, with abbreviated month and weekday names.
     */
    private static final int DATE_FORMAT_FLAGS = DateUtils.FORMAT_SHOW_TIME
            | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;

    public static String formatDate(Context context, long date) {
        return DateUtils.formatDateTime(context, date, DATE_FORMAT_FLAGS);
    }

    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasJellybean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Disabled views are drawn at 0.4 alpha and enabled ones at full alpha, so disabled controls
     * look greyed out.
     */
    @SuppressLint("NewApi")
    public static void setEnabled(View view, boolean enabled) {
        if (Utils.hasHoneycomb()) {
            view.setAlpha(enabled ? 1.0f : 0.4f);
        } else {
            // Fade the view out through an animation when disabled
            final Animation alpha = enabled ? null : new AlphaAnimation(1.0f, 0.4f);
            if (!enabled) {
                alpha.setDuration(0);
                alpha.setFillAfter(true);
            }
            view.setAnimation(alpha);
        }
        view.setEnabled(enabled);
    }

    /**
     * The view must already have a ViewGroup parent; the parent receives the delegate.
     */
    public static void expandTouchArea(final View view) {
        final ViewGroup parent = (ViewGroup) view.getParent();
        // Posting defers the work until after layout, so the hit rect holds real bounds rather
        // than zeros.
        parent.post(new Runnable() {

            @Override
            public void run() {
                final Rect rect = new Rect();
                view.getHitRect(rect);
                final int padding = view.getResources().getDimensionPixelSize(R.dimen.padding_default);
                // Example: with padding 8px, a hit rect from 100 to 140 becomes 92 to 148 on each
                // axis. A parent holds one TouchDelegate, so expanding a second child of the same
                // parent replaces the first.
                rect.top -= padding;
                rect.bottom += padding;
                rect.left -= padding;
                rect.right += padding;
                final TouchDelegate touchDelegate = new TouchDelegate(rect, view);
                parent.setTouchDelegate(touchDelegate);
            }

        });
    }

    public static void loadAd(final AdView adView) {
        // The ad stays hidden and its parent shows a flat grey background until an ad loads.
        final View parent = (View) adView.getParent();
        parent.setBackgroundColor(Color.parseColor("#e1e1e1"));
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                parent.setBackgroundResource(R.drawable.ab_bottom_solid_usms);
                // Converts 2dp to pixels, for example 4px at a density of 2.0.
                final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, adView.getResources().getDisplayMetrics());
                parent.setPadding(0, padding, 0, 0);
                adView.setVisibility(View.VISIBLE);
            }
        });

        final Bundle extras = new Bundle();
        // AdMob extras take colour values as hex strings without a leading '#'.
        extras.putString("color_bg", "e1e1e1");
        extras.putString("color_text", "000000");
        extras.putString("color_link", "ff8800");
        extras.putString("color_url", "ff8800");
        final AdMobExtras adMobExtras = new AdMobExtras(extras);

        final AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtras(adMobExtras);
        adView.loadAd(builder.build());
    }

    /**
     * Null or empty numbers are ignored, so no intent is started.
     */
    public static void initSms(final Context context, final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            final Uri uri = Uri.parse("sms:" + phoneNumber);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the launched screen off the back stack once the user leaves it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        }
    }

    public static void initCall(final Context context, final String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            final Uri uri = Uri.parse("tel:" + phoneNumber);
            // ACTION_CALL dials immediately instead of opening the dialer, and requires the
            // CALL_PHONE permission.
            final Intent intent = new Intent(Intent.ACTION_CALL, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            context.startActivity(intent);
        }
    }
}
