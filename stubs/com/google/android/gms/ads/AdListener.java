/* Stand-in for AdMob's banner AdListener (an ad SDK): a failed request, and an opened ad (after a click). */
package com.google.android.gms.ads;

/**
 * onAdLoaded, onAdClicked and onAdClosed are absent here, unlike AdMob.
 */
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdOpened() {
    }
}
