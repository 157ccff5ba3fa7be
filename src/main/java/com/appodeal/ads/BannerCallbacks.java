/*
 * Declares the banner events the app receives: a load reports its height and whether it came from
 * precache.
 */
package com.appodeal.ads;

/** Banner events that Appodeal reports to the app. */
public interface BannerCallbacks {
    void onBannerLoaded(int height, boolean isPrecache);

    void onBannerFailedToLoad();

    void onBannerShown();

    void onBannerShowFailed();

    void onBannerClicked();

    void onBannerExpired();
}
