// Stand-in for the Google Mobile Ads listener; the AdView stand-in never loads an ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
