/*
 * Stand-in for the ad service's AdMobExtras (an ad service is not rebuilt here): extra values
 * sent with an ad request.
 */
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {

    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }
}
