package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

/**
 * The Appodeal facade: the members AdManager calls. Skeleton; the Appodeal-part issue (6) fills it
 * and runs its interstitial members through Interstitial.
 */
public class Appodeal {

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
    }

    public static void setAutoCache(int adTypes, boolean autoCache) {
    }

    public static void disableLocationPermissionCheck() {
    }

    public static void disableWriteExternalStoragePermissionCheck() {
    }

    public static void setBannerViewId(int bannerViewId) {
    }

    public static void setBannerCallbacks(BannerCallbacks callbacks) {
    }

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
    }

    public static void setNonSkippableVideoCallbacks(NonSkippableVideoCallbacks callbacks) {
    }

    public static void cache(Activity activity, int adTypes) {
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }
}
