/* Stand-in for AdMob's FullScreenContentCallback (an ad SDK): a full-screen ad shown, failed to show, dismissed. */
package com.google.android.gms.ads;

/**
 * onAdClicked and onAdImpression are absent here, unlike AdMob.
 */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
