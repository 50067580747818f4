// Stand-in for the Google Mobile Ads view: this build has no ad service, so loadAd loads nothing
// and the listener is never told of a loaded ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        // No ad is ever loaded, so the listener is never called.
    }

    public void loadAd(AdRequest request) {
        // No ad server: nothing is loaded.
    }
}
