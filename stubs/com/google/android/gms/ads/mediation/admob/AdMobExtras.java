// Stand-in for the AdMob network extras (colours of an ad); no ad is loaded with them.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    public AdMobExtras(Bundle extras) {
    }
}
