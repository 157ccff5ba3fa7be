/*
 * A main interstitial request that caches MainAdObject instances and reports AdType.Interstitial.
 */
package com.appodeal.ads;

import app.ads.AdCache;
import app.ads.AdRequestParams;

/** A request of the main interstitial. */
public class MainAdRequest extends AdCache<ads.MainAdObject> {

    public MainAdRequest(AdRequestParams adRequestParams) {
        super(adRequestParams);
    }

    @Override
    public AdType getAdType() {
        // Always Interstitial, never FallbackInterstitial, which keeps these requests apart from
        // the fallback requests.
        return AdType.Interstitial;
    }
}
