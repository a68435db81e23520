/*
 * Stand-in for the ad service's AdRequest (an ad service is not rebuilt here): a request that
 * carries network extras.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {

    /** The ad server had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<AdMobExtras> networkExtras;

    private AdRequest(List<AdMobExtras> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static final class Builder {

        private final List<AdMobExtras> networkExtras = new ArrayList<>();

        public Builder addNetworkExtras(AdMobExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(networkExtras);
        }
    }
}
