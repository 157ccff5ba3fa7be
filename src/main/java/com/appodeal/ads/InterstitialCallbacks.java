/*
 * Declares the interstitial events the app receives, from load and show through click, close and
 * expiry.
 */
package com.appodeal.ads;

/** Interstitial events that Appodeal reports to the app. */
public interface InterstitialCallbacks {
    void onInterstitialLoaded(boolean isPrecache);

    void onInterstitialFailedToLoad();

    void onInterstitialShown();

    void onInterstitialShowFailed();

    void onInterstitialClicked();

    void onInterstitialClosed();

    void onInterstitialExpired();
}
